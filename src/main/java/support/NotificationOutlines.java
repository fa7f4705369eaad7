/*
 * Supplies the update notification's low-importance channel and builders for it; both use the
 * UPDATE_CHANNEL id, so a builder's notifications show only after that channel is registered with
 * NotificationManager.
 */
package support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The quiet channel (API 26) of the update download's ongoing notification. */
public final class NotificationOutlines {
    public static final String UPDATE_CHANNEL = "obvivia.update";

    public static NotificationChannel createChannel() {
        return new NotificationChannel(UPDATE_CHANNEL, "App update", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, UPDATE_CHANNEL);
    }
}
