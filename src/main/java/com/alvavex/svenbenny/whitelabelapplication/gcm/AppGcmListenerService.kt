/*
 * Turns each incoming GCM bundle into at most one system notification. Localytics gets the bundle
 * first, and anything it displays stops here. Otherwise a non-empty "message" string becomes the
 * text, with the app name as title. On Android O and later a high-importance channel derived from
 * brand_id is registered before posting, and the builder uses the same id. Every message is posted
 * with notification id 0, so a newer message replaces the one still on screen.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.google.android.gms.gcm.GcmListenerService
import com.localytics.android.Localytics
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * A service that listens for incoming GCM messages and displays them as a notification.
 */
class AppGcmListenerService : GcmListenerService() {

    override fun onMessageReceived(from: String?, data: Bundle?) {
        // let localytics handle gcms containing localytics payload
        if (Localytics.displayPushNotification(data)) {
            return
        }

        // A null bundle throws here. A missing "message" key yields null, which the next check
        // treats like an empty string.
        val message = data!!.getString("message")

        if (!TextUtils.isEmpty(message)) {
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val resultIntent = Intent()
            // Request code 1 with FLAG_UPDATE_CURRENT makes every message reuse and update one
            // PendingIntent. FLAG_IMMUTABLE is added only on API 23 (M) and up.
            val resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            // brand_id with "-" replaced by "_" and cut to its first 30 characters: "my-brand"
            // becomes "my_brand", and a 40-character id keeps characters 0 to 29.
            val channelId = if (resources.getString(R.string.brand_id).replace(
                            "-",
                            "_"
                    ).length > 30
            ) resources.getString(R.string.brand_id).replace("-", "_").substring(
                    0,
                    30
            ) else resources.getString(R.string.brand_id).replace("-", "_")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                        channelId,
                        "Notification",
                        NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = Color.BLUE
                notificationChannel.enableVibration(true)
                notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

                mNotificationManager.createNotificationChannel(notificationChannel)
            }

            mNotificationManager.notify(
                    0,
                    NotificationCompat.Builder(
                            this,
                            channelId
                    ).setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(message)
                            .setStyle(
                                    NotificationCompat.BigTextStyle().bigText(message)
                            )
                            .setContentIntent(resultPendingIntent)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .build()
            )
        }
    }
}
