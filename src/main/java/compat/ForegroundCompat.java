package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** API 29: a foreground service names its type; screen sharing is a media projection. */
public final class ForegroundCompat {
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(43, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
