/*
 * Keeps the Bluetooth key scan running as a foreground service. onCreate registers a
 * high-importance notification channel, and each onStartCommand posts an ongoing notification on
 * that channel through startForeground. The channel ID string ties the two steps together, so both
 * must use the same value. OpenKeyModule starts the service when a scan begins and stops it when
 * the scan ends, and onBind returns null, so nothing can bind to it.
 */
package com.zalberix.android.app.openkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.rn.availability.R;
import com.zalberix.android.app.MainActivity;

public class OpenKeyForegroundService extends Service {
     /**
      * Called once from onCreate, before any onStartCommand, so the channel exists when the
      * notification that names it is built; creating a channel that already exists leaves it as it
      * was.
      */
     private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                "OpenKeyServiceChannel",
                "OpenKey Service Channel",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this, "OpenKeyServiceChannel")
                        .setContentTitle("Mobile Key Service")
                        .setContentText("Bluetooth scanning is in progress")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOngoing(true);

        // Start as a foreground service
        startForeground(123456, notification.build()); // Notification ID
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, which posts the notification again.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
