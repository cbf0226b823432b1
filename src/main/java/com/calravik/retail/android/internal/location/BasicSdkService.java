/*
 * Forwards SDK calls to PlotBackgroundService as intents. Most setters build the service intent
 * with the init action looked up from resources, attach extras and call startService, while the
 * clear, list and location requests swap in their own action. The list getters go through
 * fetchList, which hands the request to a CaptureReceiver and returns its list, or an empty one on
 * failure. The enabled field is a local override that start, stop and configure replace, and
 * isEnabled prefers it over the value stored in Settings2.
 */
package com.calravik.retail.android.internal.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.NotificationTrigger;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.platform.LogFileProvider;
import com.calravik.retail.android.internal.platform.Settings2;
import com.calravik.retail.android.internal.platform.resources.ResourceUtils;
import com.calravik.retail.android.internal.util.DebugHelper;
import com.calravik.retail.android.internal.util.Logger2;
import com.calravik.retail.android.internal.util.MutableObservable;
import com.calravik.retail.android.internal.util.Observable2;
import com.calravik.retail.android.internal.util.Observables;
import com.calravik.retail.android.internal.util.ResourceLookup;
import app.plot.setup.internal.service.CaptureReceiver;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class BasicSdkService implements SdkService {
    public final Settings2 settings;
    /**
     * Starts empty so that isEnabled falls through to the stored setting. Each replacement is a
     * new MutableObservable holding the value chosen by the last start, stop or configure call,
     * and this class never writes it to Settings2.
     */
    public Observable2<Boolean> enabled = Observables.empty();
    public final LogFileProvider debugLog;
    public final Context context;
    
    public BasicSdkService(Settings2 settings, LogFileProvider debugLog, Context context) {
        // Every collaborator is required. A null for any of the three fails construction with
        // IllegalArgumentException, rather than with a NullPointerException on a later call.
        if (settings == null || debugLog == null || context == null) {
            throw new IllegalArgumentException();
        }
        this.settings = settings;
        this.debugLog = debugLog;
        this.context = context;
    }

    /**
     * Builds an intent aimed explicitly at PlotBackgroundService with the init action. Methods
     * that need another action call setAction on it afterwards, which replaces this one.
     */
    private Intent createServiceIntent() {
        String action = ResourceLookup.lookup(context, "plot.internal.init_service");
        return new Intent(action, null, context, PlotBackgroundService.class);
    }

    @Override
    public void configure(PlotConfiguration configuration) {
        Intent intent = createServiceIntent();

        // A null configuration still starts the service with the bare init intent and leaves the
        // enabled override unchanged.
        if (configuration != null) {
            if (configuration.getPublicToken() != null) {
                intent.putExtra("public_token", configuration.getPublicToken());
            }

            // Both of these values are always sent, unlike the token, which is only added when it
            // is present.
            intent.putExtra("enable_on_first_run", configuration.getEnableOnFirstRun());
            intent.putExtra("cooldown_period", configuration.getCooldownPeriod());

            // Set the local enabled flag immediately when no enabled state is stored yet.
            if (settings.getEnabled().isEmpty()) {
                // Example: with no stored value and enableOnFirstRun set to true, isEnabled()
                // returns true at once, before the service has stored anything.
                enabled = new MutableObservable<>(configuration.getEnableOnFirstRun());
            }
        }

        context.startService(intent);
    }

    @Override
    public void setPublicToken(String publicToken) {
        if (publicToken == null) {
            return;
        }

        Intent intent = createServiceIntent();
        intent.putExtra("public_token", publicToken);
        context.startService(intent);
    }

    @Override
    public void setCooldownPeriod(int seconds) {
        Intent intent = createServiceIntent();
        intent.putExtra("cooldown_period", seconds);
        context.startService(intent);
    }

    @Override
    public void start() {
        String action = ResourceLookup.lookup(context, "plot.internal.start_service");
        Intent intent = new Intent(action, null, context, PlotBackgroundService.class);

        context.startService(intent);
        // The override is set right after startService returns, without waiting for the service to
        // act. isEnabled therefore reports true even before the service has processed the start
        // action.
        enabled = new MutableObservable<>(true);
    }

    @Override
    public void stop() {
        final String action = ResourceLookup.lookup(context, "plot.internal.stop_service");
        final Intent intent = new Intent(action, null, context, PlotBackgroundService.class);

        context.startService(intent);
        enabled = new MutableObservable<>(false);
    }

    @Override
    public boolean isEnabled() {
        // Checks the local override first, then Settings2, then falls back to false. Example:
        // after stop() this returns false whatever is stored, and with neither value set it also
        // returns false.
        return enabled.getOrElse(settings.getEnabled().getOrElse(false));
    }

    @Override
    public void setProperty(String propertyKey, String value) {
        if (propertyKey == null || value == null) {
            Logger2
                    .log(context,
                            "Acme", "Segmentation property and/or value is set to null");
            return;
        }

        // Key and value travel together as a two-element String array under the single property
        // extra.
        String[] property = {propertyKey, value};
        final Intent intent = createServiceIntent();
        intent.putExtra("property", property);

        context.startService(intent);
    }

    @Override
    public void setAdvertiserInfo(String id, boolean optOut) {
        if (id == null) {
            Logger2
                    .log(context,
                            "Acme", "Advertising id cannot be null");
            return;
        }

        final Intent intent = createServiceIntent();
        intent.putExtra("advertiser_id", id);
        intent.putExtra("advertiser_opt_out", optOut);

        context.startService(intent);
    }

    @Override
    public void setUpdateInterval(long updateInterval) {
        // Unlike the other setters, this writes Settings2 directly and sends no intent to the
        // service.
        settings.setUpdateInterval(updateInterval);
    }

    @Override
    public void setSmallIcon(String smallIcon) {

        // Stays 0 when the name is null, so the service still receives a small_icon extra, holding
        // 0.
        int resource = 0;

        if (smallIcon != null) {
            resource = ResourceUtils.resolveDrawable(context, smallIcon);
        }

        final Intent intent = createServiceIntent();
        intent.putExtra("small_icon", resource);
        context.startService(intent);
    }

    @Override
    public void setAccentColor(String accentColor) {

        // As with setSmallIcon, a null color name sends 0 under accent_color.
        int resource = 0;

        if (accentColor != null) {
            resource = ResourceUtils.resolveColor(context, accentColor);
        }

        final Intent intent = createServiceIntent();
        intent.putExtra("accent_color", resource);
        context.startService(intent);
    }


    @Override
    public void sendDebugLog() {
        // Three checks run in order, and each one that fails ends with a long toast: debug mode,
        // then the log file provider, then an available log file. The mail intent is built only
        // when all three pass.
        if (!DebugHelper.isDebugEnabled(context)) {
            Toast.makeText(context, "This feature is only available when debug set on the PlotBackgroundService.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!DebugHelper.hasLogProvider(context)) {
            String authority = DebugHelper.getProviderAuthority(context);
            Toast.makeText(context, "Missing provider:" + authority, Toast.LENGTH_LONG).show();
            return;
        }

        final File logFile = debugLog.getLogFile();
        if (logFile == null) {
            Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
            return;
        }

        sendLogByEmail(logFile);

    }

    private void sendLogByEmail(File file) {
        try {
            String fileProviderAuthority = DebugHelper.getProviderAuthority(context);
            // ACTION_SENDTO with an empty mailto URI targets mail apps and leaves the recipient
            // blank for the user to fill in.
            Intent mailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", ""));
            mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug log AcmePlugin");
            mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi,\nThis email contains the debug log from your Android device.\n\nKind Regards,\nAcme Labs");
            // The attachment URI combines the file provider authority, a gzip path segment and the
            // log file's name, so the receiving app reads the file through that provider.
            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + fileProviderAuthority + "/gzip/" + file.getName()));
            // Needed because the context need not be an Activity, and starting an activity from
            // any other context requires a new task.
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mailIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, "Found no application to send mail with.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public java.util.Collection<NotificationTrigger> getNotifications() {
        // Each list getter passes a label for the error log, the resource key of the request
        // action and the resource key of the response extra. Both keys are resolved inside
        // fetchList.
        return this.fetchList("loaded notifications", "plot.internal.list_notifications", "plot.internal.list_notifications_response");
    }

    @Override
    public java.util.Collection<Geotrigger> getGeotriggers() {
        return this.fetchList("loaded geotriggers", "plot.internal.list_geotriggers", "plot.internal.list_notifications_geotriggers");

    }

    @Override
    public java.util.Collection<SentGeotrigger> getSentGeotriggers() {
        return this.fetchList("sent geotriggers", "plot.internal.list_sent_geotriggers", "plot.internal.list_sent_geotriggers_response");
    }

    @Override
    public java.util.Collection<SentNotification> getSentNotifications() {
        return this.fetchList("sent notifications", "plot.internal.list_sent_notifications", "plot.internal.list_sent_notifications_response");
    }

    @Override
    public void clearSentGeotriggers() {
        final Intent intent = createServiceIntent();
        // Replaces the init action set by createServiceIntent, so the service receives only the
        // clear request.
        intent.setAction(ResourceLookup.lookup(context, "plot.internal.clear_sent_geotriggers"));
        context.startService(intent);
    }

    @Override
    public void clearSentNotifications() {
        final Intent intent = createServiceIntent();
        intent.setAction(ResourceLookup.lookup(context, "plot.internal.clear_sent_notifications"));
        context.startService(intent);
    }

    @Override
    public Observable2<Long> getLocationUpdateTime() {

        return settings.getLocationUpdateTime();
    }

    @Override
    public void forceLocationUpdate() {
        // Any exception, including one from the resource lookup, is logged and swallowed. Callers
        // get no signal that the request was not sent.
        try {
            final String action = ResourceLookup.lookup(context, "plot.internal.location_request");
            final Intent intent = createServiceIntent();
            intent.setAction(action);

            context.startService(intent);
        } catch (Exception e) {
            Logger2.logError(context, "Acme/BasicAcmeService", "Failed to force location update", e);
        }
    }

    /**
     * Sends a request to the background service and waits for the list it returns.
     * Returns an empty, immutable list on error, otherwise an unmodifiable view of the result.
     *
     * @param name          Description of the data, used in the error log.
     * @param action        Key of the request action.
     * @param responseExtra Key of the response.
     * @param <T>           element type
     * @return the retrieved elements.
     */
    private <T> Collection<T> fetchList(String name, String action, String responseExtra) {
        try {
            final String requestAction = ResourceLookup.lookup(context, action);
            final Intent intent = createServiceIntent();
            intent.setAction(requestAction);

            final String extra = ResourceLookup.lookup(context, responseExtra);
            // The unchecked cast relies on the service placing a List of the expected element type
            // under the response extra. Because of erasure, a wrong element type shows up only
            // when the caller reads the elements.
            List<T> list = (List<T>) new CaptureReceiver(context, extra, intent).awaitResult();
            // If the result is null, unmodifiableList throws NullPointerException, and the catch
            // below turns that into an empty list.
            return Collections.unmodifiableList(list);
        } catch (Exception e) {
            Logger2.logError(context, "Acme/BasicAcmeService",
                    "Failed to retrieve " + name, e);
            return Collections.emptyList();
        }
    }
}
