/*
 * Drives the ringtone, chat_head, inbox and update channels through App.call on a freshly launched
 * MainActivity. It then checks what Android would show: activity fields, window flags, foreground
 * notifications of started services, started activities and reply values. text() formats a
 * service's last foreground notification as its id followed by its text, so one string checks
 * both. Services are read through App.service, which returns null once a service has stopped.
 */
package com.obvivia.obvivia_app;

import static com.obvivia.obvivia_app.App.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    final App app = App.launch(null);

    static String text(Service service) {
        // Reads the last foreground notification, so it throws if the service never went to the
        // foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return shadowOf(service).getLastForegroundNotificationId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void ringtoneRestartsAndStops() {
        app.allowRingtones();
        app.call("ringtone", "start", null);
        Ringtone first = app.activity.ringtone;
        // A second start replaces the playing Ringtone: the first must stop and a new one must
        // play.
        assertEquals(true, app.call("ringtone", "start", null).value);
        assertFalse(first.isPlaying());
        Ringtone second = app.activity.ringtone;
        assertTrue(second.isPlaying());
        assertEquals(true, app.call("ringtone", "stop", null).value);
        assertFalse(second.isPlaying());
        // stop must also clear the activity's Ringtone field.
        assertNull(app.activity.ringtone);
        // Methods the channel does not handle answer notImplemented.
        assertTrue(app.call("ringtone", "ring", null).notImplemented);
    }

    @Test
    public void screenShareServiceStaysInForegroundUntilStopped() {
        assertEquals(true, app.call("ringtone", "screenStart", null).value);
        ScreenShareService service = app.service(ScreenShareService.class);
        assertEquals("43 Sharing your screen in a call", text(service));
        // screenStart must leave the service started and still in the foreground until screenStop
        // ends it.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(true, app.call("ringtone", "screenStop", null).value);
        assertNull(app.service(ScreenShareService.class));
    }

    @Test
    public void keepScreenOnOnlyForBooleanTrue() {
        app.call("ringtone", "keepScreenOn", args("on", true));
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; only a real boolean true sets it,
        // and the string "true" clears it again.
        assertTrue((app.activity.getWindow().getAttributes().flags & 128) != 0);
        app.call("ringtone", "keepScreenOn", args("on", "true"));
        assertEquals(0, app.activity.getWindow().getAttributes().flags & 128);
    }

    @Test
    public void tokensAreStoredOnlyWhenBothAreGiven() {
        app.call("chat_head", "storeTokens", args("access", "a", "refresh", "r"));
        // A blank refresh is still answered true, yet the stored pair must stay the first one.
        assertEquals(true, app.call("chat_head", "storeTokens", args("access", "b", "refresh", " ")).value);
        assertEquals(Map.of("access", "a", "refresh", "r"), app.call("chat_head", "latestTokens", null).value);
    }

    @Test
    public void chatHeadCallsReachTheService() {
        // foreground true is passed with arm, so the service starts polling with appInForeground
        // set.
        app.call("chat_head", "arm", args("baseUrl", "http://127.0.0.1:9", "accessToken", "a", "refreshToken", "r", "foreground", true));
        ChatHeadService service = app.service(ChatHeadService.class);
        assertEquals("http://127.0.0.1:9", service.prefs().getString("base", null));
        assertTrue(service.polling && service.appInForeground);
        // Only a boolean true counts; the string "yes" clears appInForeground.
        app.call("chat_head", "foreground", args("foreground", "yes"));
        assertFalse(service.appInForeground);
        app.call("chat_head", "show", args("id", 3, "name", "Ann"));
        assertEquals(3, service.chatId);
        assertNotNull(service.chatHeadView);
        app.call("chat_head", "hide", null);
        assertNull(service.chatHeadView);
        // stop must end the service so App drops it; start then creates a new instance that polls
        // again.
        app.call("chat_head", "stop", null);
        assertNull(app.service(ChatHeadService.class));
        app.call("chat_head", "start", null);
        assertTrue(app.service(ChatHeadService.class).polling);
    }

    @Test
    public void overlayPermissionIsReportedAndItsSettingsOpened() {
        assertEquals(false, app.call("chat_head", "overlayGranted", null).value);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, app.call("chat_head", "overlayGranted", null).value);
        app.call("chat_head", "openOverlaySettings", null);
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        // The settings intent targets this package through a package: URI.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.obvivia.obvivia_app",
                opened.getAction() + " " + opened.getData());
    }

    @Test
    public void inboxOpensTheAppElseTheDownloadElseIsMissing() {
        // checkActivities makes starting an unresolvable activity fail, so openInbox cannot
        // succeed without a matching activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Map<String, Object> download = args("downloadUrl", "https://dl.example/app");
        assertEquals("missing", app.call("inbox", "openInbox", download).value);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dl.example/app")), browser);
        // A blank downloadUrl answers missing even after a browser can handle the real URL.
        assertEquals("missing", app.call("inbox", "openInbox", args("downloadUrl", " ")).value);
        assertEquals("download", app.call("inbox", "openInbox", download).value);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("net.obvivia.web", "net.obvivia.web.MainActivity"));
        // Once the target app's activity is installed, opening the app wins over the download.
        assertEquals("opened", app.call("inbox", "openInbox", download).value);
    }

    @Test
    public void updateKeepAliveSettingsAndVersion() {
        app.call("update", "keepAlive", null);
        // Without text the default text is shown; a later call with text updates the same running
        // service's notification.
        assertEquals("42 Downloading update", text(app.service(ApkKeepAliveService.class)));
        app.call("update", "keepAlive", args("text", "50 %"));
        assertEquals("42 50 %", text(app.service(ApkKeepAliveService.class)));
        app.call("update", "keepAliveStop", null);
        assertNull(app.service(ApkKeepAliveService.class));
        // installSettings starts the settings screen for this package and answers opened.
        assertEquals("opened", app.call("update", "installSettings", null).value);
        assertEquals("package:com.obvivia.obvivia_app", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // versionCode is compared as a Long.
        assertEquals(Map.of("versionCode", 1L, "versionName", "1.0.0", "packageName", "com.obvivia.obvivia_app"),
                app.call("update", "version", null).value);
    }

    @Test
    public void installChecksTheFileAndPermissionThenOpensItThroughFileProvider() throws Exception {
        File apk = write(new File(app.activity.getCacheDir(), "update.apk"), 2048);
        // A blank path answers bad_file.
        assertEquals("bad_file", app.call("update", "install", args("path", " ")).value);
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission a valid file answers needs_permission; force bypasses that
        // check in the calls that follow.
        assertEquals("needs_permission", app.call("update", "install", args("path", apk.getPath())).value);
        // A 1023-byte file is rejected while the 2048-byte one passes, so files of 1023 bytes or
        // fewer count as bad.
        assertEquals("bad_file", app.call("update", "install", args("path", write(new File(apk.getPath() + "2"), 1023).getPath(), "force", true)).value);
        assertEquals("opened", app.call("update", "install", args("path", apk.getPath(), "force", true)).value);
        assertEquals("content://com.obvivia.obvivia_app.fileprovider/cache/update.apk",
                shadowOf(app.activity).getNextStartedActivity().getDataString());
        File outside = write(new File(app.activity.getDir("other", 0), "update.apk"), 2048);
        // A file outside the directories the provider exposes gets no content URI, so the answer
        // is open_failed.
        assertEquals("open_failed", app.call("update", "install", args("path", outside.getPath(), "force", true)).value);
    }

    static File write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size bytes, all zero, so only the length matters to the checks.
            out.write(new byte[size]);
        }
        return file;
    }
}
