/*
 * Runs as a foreground service showing an ongoing screen-sharing notification while it is started;
 * it cannot be bound.
 */
package com.obvivia.obvivia_app;

import compat.ForegroundCompat;
import compat.Compat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dexterous.flutterlocalnotifications.a_2;

public final class ScreenShareService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // API 29 and above go through ForegroundCompat, while older levels post the
            // notification with id 43. If going foreground throws, the service stops itself.
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.startForeground(this, buildNotification());
            } else {
                startForeground(43, buildNotification());
            }
        } catch (Exception e) {
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public final Notification buildNotification() {
        // From API 26 a notification channel is created first, and the builder also comes from
        // Compat.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            a_2.A();
            manager.createNotificationChannel(Compat.createChannel());
        }
        return (Build.VERSION.SDK_INT >= 26 ? Compat.builder(this) : new Notification.Builder(this)).setContentTitle("ExampleChat").setContentText("Sharing your screen in a call").setSmallIcon(android.R.drawable.ic_menu_share).setOngoing(true).build();
    }
}
