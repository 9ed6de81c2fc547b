/*
 * Builds the notification the mobile keys SDK needs to run BLE scanning as a foreground service.
 * buildForegroundNotification first registers the "unlock" channel with the system. It then takes
 * the colour-and-icon base from createNotificationBuilder and adds the title, alert-once behaviour
 * and secret lock-screen visibility.
 */
package com.zalberix.android.app.mobilekeys;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.miviza.sdk.R;

import java.util.Objects;

public abstract class ForegroundNotificationHelper {

    public static Notification buildForegroundNotification(Context context) {
        // Has to match the id of the channel created in createNotificationChannel.
        String channelId = "unlock";

        // Runs on every build so the channel exists before the notification is posted; registering
        // an existing channel id again updates that channel instead of adding a second one.
        createNotificationChannel(context);

        return createNotificationBuilder(context, channelId)
                .setContentTitle("Mobile Access is running")
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("Mobile Access is running"))
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build();
    }

    private static void createNotificationChannel(Context context) {
        CharSequence name = "Running foreground scan service";
        String channelId = "unlock";
        // IMPORTANCE_LOW lets the ongoing notification show without sound.
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Throws NullPointerException if the system returns no NotificationManager, so no
        // notification is built.
        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
    }

    /**
     * Sets only colour and small icon; a caller passing a channel id other than "unlock" must
     * create that channel itself.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_app_launcher);
    }
}
