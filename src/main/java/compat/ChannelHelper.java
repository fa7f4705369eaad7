package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The message channels (API 26): one per sound, each loud, with vibration, lights and badge. */
public final class ChannelHelper {
    public static NotificationChannel createChannel(String channelId) {
        return new NotificationChannel(channelId, "Messages", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void configureLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    /** The lock screen shows that a message came, not its text. */
    public static void configureLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
