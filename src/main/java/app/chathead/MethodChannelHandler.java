/*
 * Answers Flutter method calls for MainActivity, with kind picking one of six method tables. The
 * tables cover ringtone, screen-share and keep-screen-on control; chat-head service control and
 * token storage; a pending login URL; opening an inbox app; update keep-alive and APK install; and
 * shared-data handoff. Most methods either start or stop a service with an Intent, or read a field
 * of the activity and reset it so a pending value is handed over once. Branches answer result and
 * return, but refreshSession passes result to a background thread instead, and unknown methods get
 * notImplemented.
 */
package app.chathead;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.obvivia.obvivia_app.ApkKeepAliveService;
import com.obvivia.obvivia_app.ChatHeadService;
import com.obvivia.obvivia_app.MainActivity;
import com.obvivia.obvivia_app.ScreenShareService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import tasks.BackgroundTask;

/** Handles the calls of one platform channel, chosen by {@code kind}. */
public final class MethodChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Values 0 to 4 pick the tables in the switch below; any other value picks the share table.
     */
    public final int kind;
    public final MainActivity activity;

    public MethodChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                String method = call.method;
                if (method != null) {
                    // Matches on the name's hash and then confirms with equals. An unknown name,
                    // or one that only shares a hash, breaks out to notImplemented below.
                    switch (method.hashCode()) {
                        case -417388914:
                            if (!method.equals("screenStop")) {
                                break;
                            } else {
                                // Stop failures are swallowed, and the call reports true either
                                // way.
                                try {
                                    Intent intent = new Intent(activity, ScreenShareService.class);
                                    activity.stopService(intent);
                                } catch (Exception ignored) {
                                }
                                result.success(Boolean.TRUE);
                                return;
                            }
                        case -54167722:
                            if (!method.equals("screenStart")) {
                                break;
                            } else {
                                try {
                                    Intent intent = new Intent(activity, ScreenShareService.class);
                                    // On API 26 and later the service is started as a foreground
                                    // service; older versions use a plain start.
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        activity.startForegroundService(intent);
                                    } else {
                                        activity.startService(intent);
                                    }
                                    // True is sent only when the start call returned without
                                    // throwing.
                                    result.success(Boolean.TRUE);
                                    return;
                                } catch (Exception e) {
                                    // Any exception from either start call is reported as this
                                    // error instead of true.
                                    result.error("SCREEN_NOTICE", "Screen share could not start", null);
                                    return;
                                }
                            }
                        case 3540994:
                            if (!method.equals("stop")) {
                                break;
                            } else {
                                // Failures while stopping are swallowed; the field is still
                                // cleared and true is reported.
                                try {
                                    Ringtone current = activity.ringtone;
                                    if (current != null) {
                                        current.stop();
                                    }
                                } catch (Exception ignored) {
                                }
                                activity.ringtone = null;
                                result.success(Boolean.TRUE);
                                return;
                            }
                        case 109757538:
                            if (method.equals("start")) {
                                // Any ringtone already held is stopped and released first, so a
                                // second start replaces the sound instead of stacking a second
                                // one.
                                try {
                                    Ringtone current = activity.ringtone;
                                    if (current != null) {
                                        current.stop();
                                    }
                                } catch (Exception ignored) {
                                }
                                activity.ringtone = null;
                                // Falls back to the alarm sound when no ringtone is set
                                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                                if (uri == null) {
                                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                                }
                                // If neither default URI exists or no Ringtone can be built,
                                // nothing plays, yet the call still reports true.
                                if (uri != null) {
                                    Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);
                                    if (ringtone != null) {
                                        ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                                        // setLooping needs API 28, so on older versions the sound
                                        // plays once and stops.
                                        if (Build.VERSION.SDK_INT >= 28) {
                                            ringtone.setLooping(true);
                                        }
                                        // Stored before play so that a later stop call can find
                                        // and end it.
                                        activity.ringtone = ringtone;
                                        ringtone.play();
                                    }
                                }
                                result.success(Boolean.TRUE);
                                return;
                            } else {
                                break;
                            }
                        case 532060688:
                            if (!method.equals("keepScreenOn")) {
                                break;
                            } else {
                                // Only a Boolean true turns the flag on; a missing or non-Boolean
                                // argument clears it.
                                boolean on = Boolean.TRUE.equals(call.argument("on"));
                                // The window change runs later on the UI thread, and true is
                                // returned without waiting for it.
                                activity.runOnUiThread(new DeferredTask(on, activity));
                                result.success(Boolean.TRUE);
                                return;
                            }
                    }
                }
                // Reached for a null method name and for any name no case above accepted.
                result.notImplemented();
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                String method = call.method;
                // Shared default for the last optional string argument of the branch that runs. A
                // null argument leaves it empty, so the extra or map entry is "" rather than null.
                String fallback = "";
                if (method != null) {
                    switch (method) {
                        case "storeTokens": {
                            String access = call.argument("access");
                            if (access == null) {
                                access = "";
                            }
                            String refresh = call.argument("refresh");
                            if (refresh != null) {
                                fallback = refresh;
                            }
                            // Tokens are saved only when both are non-blank, but true is reported
                            // either way. For example, access "abc" with refresh missing stores
                            // nothing and still answers true.
                            if (!StringsKt.isBlank(access) && !StringsKt.isBlank(fallback)) {
                                // Stored under the same preference file and keys that latestTokens
                                // reads back; apply writes asynchronously.
                                activity.getSharedPreferences("obvivia_chat_head", Context.MODE_PRIVATE).edit().putString("access", access).putString("refresh", fallback).apply();
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "arm": {
                            // The method name doubles as the service action, here and for hide,
                            // show, stop and foreground.
                            Intent intent = new Intent(activity, ChatHeadService.class).setAction(method);
                            String baseUrl = call.argument("baseUrl");
                            if (baseUrl == null) {
                                baseUrl = "";
                            }
                            intent.putExtra("base", baseUrl);
                            String accessToken = call.argument("accessToken");
                            if (accessToken == null) {
                                accessToken = "";
                            }
                            intent.putExtra("access", accessToken);
                            String refreshToken = call.argument("refreshToken");
                            if (refreshToken != null) {
                                fallback = refreshToken;
                            }
                            intent.putExtra("refresh", fallback);
                            // Only a Boolean true argument sets the extra to true; a missing or
                            // other value sends false.
                            intent.putExtra("foreground", Boolean.TRUE.equals(call.argument("foreground")));
                            if (Build.VERSION.SDK_INT >= 26) {
                                activity.startForegroundService(intent);
                            } else {
                                activity.startService(intent);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "hide": {
                            Intent intent = new Intent(activity, ChatHeadService.class).setAction(method);
                            // hide, stop and foreground use plain startService, while arm, show
                            // and start use startForegroundService on API 26 and later.
                            activity.startService(intent);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "show": {
                            Intent intent = new Intent(activity, ChatHeadService.class).setAction(method);
                            Integer id = call.argument("id");
                            // A missing id is sent as 0. The argument is read as an Integer, so a
                            // value sent as another numeric type throws here.
                            intent.putExtra("id", id != null ? id : 0);
                            String name = call.argument("name");
                            if (name == null) {
                                name = "";
                            }
                            intent.putExtra("name", name);
                            String url = call.argument("url");
                            if (url == null) {
                                url = "";
                            }
                            intent.putExtra("url", url);
                            String preview = call.argument("preview");
                            if (preview != null) {
                                fallback = preview;
                            }
                            intent.putExtra("preview", fallback);
                            if (Build.VERSION.SDK_INT >= 26) {
                                activity.startForegroundService(intent);
                            } else {
                                activity.startService(intent);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "stop": {
                            Intent intent = new Intent(activity, ChatHeadService.class).setAction(method);
                            activity.startService(intent);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "overlayGranted":
                            // Answers the current overlay permission state as a Boolean rather
                            // than true.
                            result.success(Boolean.valueOf(Settings.canDrawOverlays(activity)));
                            return;
                        case "start": {
                            // Unlike the other service calls in this table, start sends no action
                            // and no extras.
                            Intent intent = new Intent(activity, ChatHeadService.class);
                            if (Build.VERSION.SDK_INT >= 26) {
                                activity.startForegroundService(intent);
                            } else {
                                activity.startService(intent);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "latestTokens": {
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("obvivia_chat_head", Context.MODE_PRIVATE);
                            // Absent keys read as empty strings, so the returned map always holds
                            // both keys.
                            String access = sharedPreferences.getString("access", "");
                            if (access == null) {
                                access = "";
                            }
                            Pair[] pairs = new Pair[2];
                            pairs[0] = new Pair<>("access", access);
                            String refresh = sharedPreferences.getString("refresh", "");
                            if (refresh != null) {
                                fallback = refresh;
                            }
                            pairs[1] = new Pair<>("refresh", fallback);
                            result.success(MapsKt.mapOf(pairs));
                            return;
                        }
                        case "refreshSession": {
                            String failedAccess = call.argument("failedAccess");
                            // result goes to the BackgroundTask of kind 1 on a new thread, and
                            // nothing is sent from here; failedAccess may be null.
                            new Thread(new BackgroundTask(activity, failedAccess, result, 1)).start();
                            return;
                        }
                        case "openOverlaySettings": {
                            // Opens the overlay permission screen for this package. True means the
                            // screen was launched, not that permission was granted.
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "pendingOpen": {
                            // Read-and-clear: the id is returned once and reset to -1, so a second
                            // call returns -1 until the activity stores a new id.
                            int chatId = activity.pendingChatId;
                            activity.pendingChatId = -1;
                            result.success(Integer.valueOf(chatId));
                            return;
                        }
                        case "foreground": {
                            Intent intent = new Intent(activity, ChatHeadService.class).setAction(method);
                            intent.putExtra("foreground", Boolean.TRUE.equals(call.argument("foreground")));
                            activity.startService(intent);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "consumeDismiss": {
                            // The same read-and-clear, applied to a static field of the service,
                            // with -1 left behind.
                            int dismissedId = ChatHeadService.pendingDismissId;
                            ChatHeadService.pendingDismissId = -1;
                            result.success(Integer.valueOf(dismissedId));
                            return;
                        }
                    }
                }
                result.notImplemented();
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                // Returns the stored login URL once and clears it; null is returned when none is
                // stored.
                if ("pending".equals(call.method)) {
                    String pending = activity.pendingLoginUrl;
                    activity.pendingLoginUrl = null;
                    result.success(pending);
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 3: {
                Context context = this.activity;
                // Stays "missing" unless one of the launches below succeeds.
                String status = "missing";
                if ("openInbox".equals(call.method)) {
                    String downloadUrl = call.argument("downloadUrl");
                    // Tries the companion app first, then its deep link, then the download page
                    Intent intent = new Intent().setClassName("net.obvivia.web", "net.obvivia.web.MainActivity");
                    intent.putExtra("open_yomail", true);
                    // The app is addressed by explicit package and class name. If it is not
                    // installed, startActivity throws and the deep link is tried next.
                    Intent appIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        context.startActivity(appIntent);
                        status = "opened";
                    } catch (Exception e) {
                        Intent linkIntent = new Intent("android.intent.action.VIEW", Uri.parse("exampleweb://inbox"));
                        linkIntent.setPackage("net.obvivia.web");
                        Intent deepLinkIntent = linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            context.startActivity(deepLinkIntent);
                            status = "opened";
                        } catch (Exception e1) {
                            String outcome;
                            // Worked cases: app launch and deep link both fail, with downloadUrl
                            // null or blank, giving "missing". A non-blank URL that opens gives
                            // "download"; one that throws also leaves "missing".
                            if (downloadUrl == null || StringsKt.isBlank(downloadUrl)) {
                                outcome = status;
                            } else {
                                try {
                                    Intent downloadIntent = new Intent("android.intent.action.VIEW", Uri.parse(downloadUrl));
                                    context.startActivity(downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    outcome = "download";
                                } catch (Exception e2) {
                                    outcome = status;
                                }
                            }
                            status = outcome;
                        }
                    }
                    // The caller gets one of "opened", "download" or "missing" and never an error.
                    result.success(status);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                String method = call.method;
                if (method != null) {
                    switch (method) {
                        case "keepAlive": {
                            String text = call.argument("text");
                            if (text == null) {
                                // A missing text is replaced by this fixed default before it goes
                                // into the intent.
                                text = "Downloading update";
                            }
                            Intent intent = new Intent(activity, ApkKeepAliveService.class).putExtra("text", text);
                            // Started as a foreground service on API 26 and later, like the other
                            // long-running starts in this class.
                            if (Build.VERSION.SDK_INT >= 26) {
                                activity.startForegroundService(intent);
                            } else {
                                activity.startService(intent);
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "installSettings":
                            // The settings screen exists only from API 26; below that nothing
                            // opens, and "opened" is still returned.
                            if (Build.VERSION.SDK_INT >= 26) {
                                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                            result.success("opened");
                            return;
                        case "version": {
                            PackageInfo packageInfo;
                            try {
                                packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Looking up the app's own package is expected to succeed; if it
                                // fails, the exception is rethrown unchecked and no result is
                                // sent.
                                throw new IllegalStateException(e);
                            }
                            // getLongVersionCode needs API 28; older versions widen the int
                            // versionCode, so 42 becomes 42L.
                            long versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                            String versionName = packageInfo.versionName;
                            result.success(MapsKt.mapOf(new Pair<>("versionCode", Long.valueOf(versionCode)), new Pair<>("versionName", versionName), new Pair<>("packageName", activity.getPackageName())));
                            return;
                        }
                        case "pendingUpdate": {
                            boolean requested = activity.updateRequested;
                            // Read-and-clear, so a stored update request is reported true once and
                            // false after.
                            activity.updateRequested = false;
                            result.success(Boolean.valueOf(requested));
                            return;
                        }
                        case "keepAliveStop": {
                            Intent intent = new Intent(activity, ApkKeepAliveService.class);
                            activity.stopService(intent);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case "install": {
                            String path = call.argument("path");
                            // A null or blank path is rejected before any permission or file
                            // check.
                            if (path == null || StringsKt.isBlank(path)) {
                                result.success("bad_file");
                                return;
                            }
                            // The permission check is skipped when force is true or below API 26.
                            // Otherwise a missing install-packages permission returns
                            // needs_permission before the file is touched.
                            if (!Boolean.TRUE.equals(call.argument("force")) && Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                                result.success("needs_permission");
                                return;
                            }
                            File file = new File(path);
                            // Files under 1 KiB cannot be a valid package
                            if (!file.isFile() || file.length() < 1024) {
                                result.success("bad_file");
                                return;
                            } else {
                                try {
                                    // The authority is the package name plus ".fileprovider" and
                                    // must match a declared FileProvider; a file outside its paths
                                    // throws and ends in open_failed.
                                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                    // The URI is set as both data and ClipData, and the read-grant
                                    // flag applies to URIs in either.
                                    intent.setClipData(ClipData.newRawUri("ExampleApp", uri));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    // Lets every installer that can handle the intent read the file
                                    for (ResolveInfo info : list) {
                                        activity.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    // Any exception from the URI lookup, the query, a grant or the
                                    // launch returns open_failed instead of throwing.
                                    activity.startActivity(intent);
                                    result.success("opened");
                                    return;
                                } catch (Exception e) {
                                    result.success("open_failed");
                                    return;
                                }
                            }
                        }
                    }
                }
                result.notImplemented();
                return;
            }
            default: {
                MainActivity activity = this.activity;
                String method = call.method;
                // take returns the pending share data, or null when none is stored, and clears it.
                // ack only clears it, so an ack after a take changes nothing.
                if (!"take".equals(method)) {
                    if ("ack".equals(method)) {
                        activity.pendingShareData = null;
                        result.success(Boolean.TRUE);
                        return;
                    } else {
                        result.notImplemented();
                        return;
                    }
                } else {
                    HashMap<String, Object> shareData = activity.pendingShareData;
                    activity.pendingShareData = null;
                    result.success(shareData);
                    return;
                }
            }
        }
    }
}
