package compat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** Calls of newer APIs, kept apart so that their callers check the version first. */
public final class Compat {
    public static final String SCREEN_CHANNEL = "obvivia.screen";

    /** API 33: a receiver must say whether other apps may reach it; the tokens come from this app. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Nothing waits on the outcome, so the callback is empty. */
    public static void requestDismissKeyguard(KeyguardManager keyguardManager, Activity activity) {
        keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
        });
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(SCREEN_CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, SCREEN_CHANNEL);
    }
}
