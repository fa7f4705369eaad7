/*
 * Runs the service's background jobs, chosen by mode. Ringing and stopping share service.ringtone,
 * so stop can end whatever start began. Polling and the pulse check each guard themselves with an
 * AtomicInteger in the service. This way, overlapping runs from PollTask's new threads are skipped
 * rather than queued.
 */
package app.chathead;

import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.obvivia.obvivia_app.ChatHeadService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mode 0 stops the ringing call, 1 starts it, 2 clears message notifications,
 * 3 polls for messages and any other mode runs the periodic pulse check.
 */
public final class ServiceTask implements Runnable {
    public final int mode;

    public final ChatHeadService service;

    public ServiceTask(ChatHeadService chatHeadService, int mode) {
        this.mode = mode;
        this.service = chatHeadService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final ChatHeadService chatHeadService = this.service;
        switch (this.mode) {
            case 0:
                try {
                    // Errors from stopping are ignored so the field is still cleared and
                    // notification 74 cancelled.
                    Ringtone current = chatHeadService.ringtone;
                    if (current != null) {
                        current.stop();
                    }
                } catch (Exception ignored) {
                }
                chatHeadService.ringtone = null;
                try {
                    // Cancels notification 74 together with the ringtone, ignoring any failure.
                    chatHeadService.getSystemService(NotificationManager.class).cancel(74);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 1:
                try {
                    // Any ringtone still playing is stopped first so two never overlap.
                    Ringtone current = chatHeadService.ringtone;
                    if (current != null) {
                        current.stop();
                    }
                } catch (Exception ignored) {
                }
                Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // Falls back to the default alarm sound when no ringtone is set. With neither,
                // nothing rings.
                if (defaultUri == null) {
                    defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (defaultUri == null) {
                        return;
                    }
                }
                Ringtone ringtone = RingtoneManager.getRingtone(chatHeadService, defaultUri);
                if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    // setLooping exists only from API 28. On earlier releases the ringtone plays
                    // once.
                    if (Build.VERSION.SDK_INT >= 28) {
                        ringtone.setLooping(true);
                    }
                    // Stored before play so mode 0 can stop it.
                    chatHeadService.ringtone = ringtone;
                    ringtone.play();
                    // The wake lock is taken only when a ringtone was found, and it times out
                    // after 6 seconds.
                    chatHeadService.getSystemService(PowerManager.class).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "chatterbox:chatpop")
                            .acquire(6000L);
                    return;
                }
                return;
            case 2:
                NotificationManager notificationManager = chatHeadService.getSystemService(NotificationManager.class);
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                int length = activeNotifications.length;
                // Message notifications use ids from 50000 upwards
                for (int index = 0; index < length; index++) {
                    StatusBarNotification notification = activeNotifications[index];
                    // Only ids of 50000 or more are cancelled, the range NotificationPoster uses,
                    // so lower ids such as 74 stay.
                    if (notification.getId() >= 50000) {
                        notificationManager.cancel(notification.getId());
                    }
                }
                return;
            case 3:
                AtomicInteger pollLock = chatHeadService.pollLock;
                // compareAndSet(0, 1) lets only one poll run at a time. A run that finds the lock
                // held returns at once.
                if (pollLock.compareAndSet(0, 1)) {
                    try {
                        chatHeadService.pollMessages();
                        // The lock is reset on success and on any throwable, so one failed poll
                        // cannot block later ones.
                        pollLock.set(0);
                        return;
                    } catch (Throwable e) {
                        pollLock.set(0);
                        throw e;
                    }
                }
                return;
            default:
                AtomicInteger pulseLock = chatHeadService.pulseLock;
                if (pulseLock.compareAndSet(0, 1)) {
                    PowerManager.WakeLock wakeLock = chatHeadService.getSystemService(PowerManager.class)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chatterbox:chatpulse");
                    // Because it is not reference-counted, one release frees it. The 8-second
                    // timeout frees it if the check never finishes.
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(8000L);
                    try {
                        // The signature decides the work. Null reloads messages, an unchanged
                        // signature only polls, and a new one is stored and then reloaded.
                        String signature = chatHeadService.fetchSignature();
                        if (signature == null) {
                            chatHeadService.reloadMessages();
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        } else if (signature.equals(chatHeadService.lastSignature)) {
                            chatHeadService.pollMessages();
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        } else {
                            chatHeadService.lastSignature = signature;
                            chatHeadService.reloadMessages();
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                        pulseLock.set(0);
                        return;
                    } catch (Throwable e) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        pulseLock.set(0);
                        throw e;
                    }
                }
                return;
        }
    }
}
