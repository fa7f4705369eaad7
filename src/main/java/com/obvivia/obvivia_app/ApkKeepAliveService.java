package com.obvivia.obvivia_app;

import support.NotificationOutlines;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dexterous.flutterlocalnotifications.a_2;

public final class ApkKeepAliveService extends Service {
    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String text = "Downloading update";
        // A null intent, or one without a "text" extra, keeps the default text.
        if (intent != null) {
            String t = intent.getStringExtra("text");
            if (t != null) text = t;
        }
        // On Android O and later the channel must exist before a notification on it can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            a_2.A();
            nm.createNotificationChannel(NotificationOutlines.createChannel());
        }
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? NotificationOutlines.newBuilder(this)
            : new Notification.Builder(this);
        Notification n = b
            .setContentTitle("Example App")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .build();
        // startForeground needs a nonzero id. Calling it on every start keeps the service in the
        // foreground.
        startForeground(42, n);
        // A service killed by the system is not recreated until it is started again.
        return START_NOT_STICKY;
    }
}
