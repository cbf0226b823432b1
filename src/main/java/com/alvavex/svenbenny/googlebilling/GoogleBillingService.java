/*
 * Android service that owns the Google Play BillingClient and forwards its purchase updates to a
 * GoogleBillingHandler. The client is built in onCreate with this service as its
 * PurchasesUpdatedListener. onPurchasesUpdated passes each update to the handler registered
 * through the binder's getService and drops it when none is registered. onStartCommand runs the
 * service in the foreground with a notification, and onDestroy ends the client connection and
 * drops the handler.
 */
package com.alvavex.svenbenny.googlebilling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.alvavex.fulfillmentkit.R;

import java.util.List;

public class GoogleBillingService extends Service implements PurchasesUpdatedListener {

    /**
     * Notification channel id used both when creating the channel and when building the foreground
     * notification.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    public static String LOG_TAG = "GoogleBillingService";


    public class GoogleBillingBinder extends Binder {
        /**
         * Binding is also how the handler registers: the caller passes itself as owner, and the
         * last owner passed receives all later purchase updates.
         */
        public GoogleBillingService getService(GoogleBillingHandler owner) {
            mGoogleBillingHandler = owner;
            return GoogleBillingService.this;
        }
    }

    /*
     * the foreground service holds a reference to the BillingClient
     */
    public BillingClient mBillingClient = null;
    public IBinder mGoogleBillingBinder = new GoogleBillingBinder();
    public GoogleBillingHandler mGoogleBillingHandler = null;

    public BillingClient getBillingClient() {
        return mBillingClient;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mGoogleBillingBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // enablePendingPurchases lets purchases that are not yet paid be reported as pending
        // through onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).
            enablePendingPurchases().
            setListener(this).
            build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // endConnection is only called on a client that reports ready.
        if (mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        // release the handler
        mGoogleBillingHandler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android 8.0 and later, the channel must exist before a notification that uses it is
        // shown.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, GoogleBillingService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getApplicationContext().getString(R.string.brand_app_name))
                .setContentIntent(pendingIntent)
                .build();

        // startForeground requires a non-zero notification id, so 1 is used here.
        startForeground(1, notification);

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getApplicationContext().getString(R.string.brand_app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Updates arriving before a handler registers, or after onDestroy, are dropped.
        if (mGoogleBillingHandler != null) {
            mGoogleBillingHandler.handlePurchaseDataResponse(billingResult, list);
        }
    }
}
