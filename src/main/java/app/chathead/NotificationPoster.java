/*
 * Runnable posted either to move the chat head or to announce a new message, with the mode set by
 * whichever constructor built it. The move form applies the new y only if the given layout is
 * still the service's current head view. On API 26+ the message form creates one channel per sound
 * setting. It then builds a notification that opens the chat and posts it under an id derived from
 * the chat id. Without notification permission on API 33+, it only plays the message sound. Both
 * message paths end by waking the screen briefly.
 */
package app.chathead;

import compat.ChannelHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obvivia.obvivia_app.ChatHeadService;
import com.obvivia.obvivia_app.MainActivity;

import kotlin.text.StringsKt;

/**
 * Mode 0 moves the chat head to a new vertical position; mode 1 posts (or, without
 * notification permission, only sounds) a new-message notification.
 */
public final class NotificationPoster implements Runnable {
    public final int mode;

    public final ChatHeadService service;

    /**
     * Mode 0: the chat head layout. Mode 1: the sender name.
     */
    public final Object first;

    /**
     * Mode 0: the window params. Mode 1: the message text.
     */
    public final Object second;

    /**
     * Mode 0: the new y position. Mode 1: the chat id, used in the intent extra, as the
     * PendingIntent request code and to derive the notification id.
     */
    public final int value;

    /**
     * first holds the layout and second the params, matching the casts in run().
     */
    public NotificationPoster(int value, WindowManager.LayoutParams params, LinearLayout layout, ChatHeadService service) {
        this.mode = 0;
        this.service = service;
        this.first = layout;
        this.second = params;
        this.value = value;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object second = this.second;
        Object first = this.first;
        int value = this.value;
        ChatHeadService service = this.service;
        switch (mode) {
            case 0: {
                LinearLayout layout = (LinearLayout) first;
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) second;
                // Only move the head if it is still the one on screen
                if (service.chatHeadView == layout) {
                    params.y = value;
                    service.updateLayout(layout, params);
                }
                return;
            }
            default: {
                String sender = (String) first;
                String message = (String) second;
                int sdk = Build.VERSION.SDK_INT;
                // Before API 33 posting needs no runtime permission. From 33 on,
                // POST_NOTIFICATIONS must be granted, otherwise the else branch only plays the
                // sound.
                if (sdk < 33 || service.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    // A missing soundCode falls back to NONE, and the null check below also maps a
                    // null result to NONE for the channel suffix.
                    String soundCode = service.prefs().getString("soundCode", "NONE");
                    // One channel per sound, since a channel's sound cannot change after creation
                    String channelId = "obvivia.messages.".concat(soundCode != null ? soundCode : "NONE");
                    // A custom sound, when set, replaces the system default notification sound.
                    Uri customUri = service.customSoundUri();
                    Uri soundUri;
                    if (customUri == null) {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        soundUri = customUri;
                    }
                    if (customUri != null) {
                        // The system UI plays channel sounds, so it is granted read access to the
                        // custom sound URI.
                        service.grantUriPermission("com.android.systemui", customUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    if (sdk >= 26) {
                        com.dexterous.flutterlocalnotifications.a_2.A();
                        NotificationChannel channel = ChannelHelper.createChannel(channelId);
                        ChannelHelper.configureVibration(channel);
                        ChannelHelper.configureLights(channel);
                        ChannelHelper.configureBadge(channel);
                        ChannelHelper.configureLockscreen(channel);
                        // From API 26 the sound belongs to the channel. Before 26 the builder gets
                        // it through setSound below.
                        channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                        service.getSystemService(NotificationManager.class).createNotificationChannel(channel);
                    }
                    // Example: sender "X" with a blank message gives "X: New message". A blank
                    // sender leaves the message alone.
                    if (StringsKt.isBlank(message)) {
                        message = "New message";
                    }
                    if (!StringsKt.isBlank(sender)) {
                        message = sender + ": " + message;
                    }
                    Intent intent = new Intent(service, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops any
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("openChat", value);
                    // The request code is the chat id, so each chat keeps its own PendingIntent.
                    // UPDATE_CURRENT refreshes an existing one's extras, and IMMUTABLE sets the
                    // mutability that API 31+ requires.
                    PendingIntent contentIntent = PendingIntent.getActivity(service, value, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification.Builder builder;
                    if (sdk >= 26) {
                        builder = ChannelHelper.createBuilder(service, channelId);
                    } else {
                        builder = new Notification.Builder(service).setSound(soundUri);
                    }
                    Bitmap largeIcon = null;
                    // The large icon comes from the app's icon. A decode failure, or a null result
                    // caught below, just leaves it out.
                    try {
                        largeIcon = BitmapFactory.decodeResource(service.getResources(),
                                service.getApplicationInfo().icon);
                    } catch (Exception ignored) {
                    }
                    Notification.Builder contentBuilder = builder.setSmallIcon(2131165300).setContentTitle("Chatterbox")
                            .setContentText(message);
                    int unreadCount = service.unreadCount;
                    // The badge count is the unread count, but never less than 1.
                    contentBuilder.setNumber(unreadCount < 1 ? 1 : unreadCount)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setAutoCancel(true).setContentIntent(contentIntent).setCategory("msg").setVisibility(Notification.VISIBILITY_PUBLIC);
                    if (largeIcon != null) {
                        builder.setLargeIcon(largeIcon);
                    }
                    // The notification id is the chat id mod 100000 plus 50000. For example, chat
                    // 123456 gives 23456 + 50000 = 73456, which ServiceTask mode 2 later clears
                    // because it is at least 50000.
                    service.getSystemService(NotificationManager.class).notify(value % 100000 + 50000, builder.build());
                } else {
                    // No permission to post: just play the message sound
                    try {
                        Uri customUri = service.customSoundUri();
                        if (customUri != null) {
                            // The previous player is released first so only one player is held in
                            // service.mediaPlayer.
                            MediaPlayer previous = service.mediaPlayer;
                            if (previous != null) {
                                previous.release();
                            }
                            MediaPlayer player = new MediaPlayer();
                            service.mediaPlayer = player;
                            player.setDataSource(service, customUri);
                            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build());
                            // The completion listener releases this player when playback ends.
                            player.setOnCompletionListener(new MediaCompletionListener(service));
                            // prepare blocks until ready. Any failure, such as an unreadable URI,
                            // lands in the catch and nothing plays.
                            player.prepare();
                            player.start();
                        } else {
                            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone ringtone = RingtoneManager.getRingtone(service.getApplicationContext(),
                                    defaultUri);
                            if (ringtone != null) {
                                ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                                ringtone.play();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Runs after both branches. A 6-second timed wake lock turns the screen on, and
                // ON_AFTER_RELEASE keeps it lit briefly after the lock ends.
                service.getSystemService(PowerManager.class).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "chatterbox:chatpop")
                        .acquire(6000L);
                return;
            }
        }
    }

    public NotificationPoster(ChatHeadService chatHeadService, int value, String sender, String message) {
        this.mode = 1;
        this.service = chatHeadService;
        this.value = value;
        this.first = sender;
        this.second = message;
    }
}
