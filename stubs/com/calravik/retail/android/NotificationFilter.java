// Stand-in for a missing part of the bundled location SDK (com.calravik): implemented by the app's notification filter service.
package com.calravik.retail.android;

import java.util.List;

public interface NotificationFilter {
    List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);
}
