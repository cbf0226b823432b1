// Stand-in for the Localytics SDK (not served by the registry): an analytics and push service
// that records and sends nothing and claims no push message.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import java.util.Map;

public final class Localytics {
    private Localytics() {
    }

    public static void integrate(Context context) {
    }

    public static void autoIntegrate(Application application) {
    }

    public static void openSession() {
    }

    public static void closeSession() {
    }

    public static void upload() {
    }

    public static void tagScreen(String screen) {
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
    }

    public static void registerPush() {
    }

    public static void setPushRegistrationId(String registrationId) {
    }

    public static void setInAppMessageDisplayActivity(FragmentActivity activity) {
    }

    public static void clearInAppMessageDisplayActivity() {
    }

    public static void dismissCurrentInAppMessage() {
    }

    public static void handleTestMode(Intent intent) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void handlePushNotificationOpened(Intent intent) {
    }

    /**
     * Always false in this stub, so no push is claimed; the Localytics SDK returns true when the
     * data map is a Localytics message it handles.
     */
    public static boolean handleFirebaseMessage(Map<String, String> data) {
        return false;
    }

    public static boolean displayPushNotification(Bundle data) {
        return false;
    }
}
