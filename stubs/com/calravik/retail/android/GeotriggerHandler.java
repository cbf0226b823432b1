// Stand-in for a missing part of the bundled location SDK (com.calravik): implemented by the app's geotrigger handler service.
package com.calravik.retail.android;

import java.util.List;

public interface GeotriggerHandler {
    List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);
}
