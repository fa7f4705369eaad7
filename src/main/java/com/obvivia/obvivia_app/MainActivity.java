/*
 * Bridges Android intents to Dart over Flutter method channels. onCreate handles the first intent
 * and onNewIntent handles later ones: each parses deep links, call and chat extras, update links
 * and share intents, and parks what it finds in pending fields. Anything that arrives before
 * configureFlutterEngine builds the channels stays parked; configureFlutterEngine then sends the
 * launch intent's chat and call. handleCallDeepLink only rewrites the intent into extras, so it
 * must run before the steps that read them. onStart and onStop pair up to register the token
 * receiver and to tell ChatHeadService whether the activity is in the foreground.
 */
package com.obvivia.obvivia_app;

import compat.Compat;

import kotlin.jvm.internal.Intrinsics;

import app.chathead.EventReceiver;
import app.chathead.MethodChannelHandler;
import app.chathead.WindowFlags;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.MethodChannel;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;

import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

import util.FileUtils;
import util.EdgeToEdge;

public final class MainActivity extends FlutterActivity {
    /**
     * Channel named obvivia/chat_head; chat opens and incoming calls go out on it. It stays null
     * until configureFlutterEngine runs, and each sender checks for that.
     */
    public MethodChannel eventChannel;
    /**
     * Last chat id taken from an openChat extra; -1 means none has arrived.
     */
    public int pendingChatId = -1;
    /**
     * Call details built by handleIncomingCall, held while eventChannel is null and cleared once
     * sent.
     */
    public HashMap<String, Object> pendingCallData;
    /**
     * Last share payload; it is stored even when Dart is told directly, and each later share
     * replaces it.
     */
    public HashMap<String, Object> pendingShareData;
    /**
     * Whole URI string of the last accepted login link, kept even while loginChannel is null.
     */
    public String pendingLoginUrl;
    /**
     * Raised by handleUpdateLink, so an update link seen before updateChannel exists is still
     * recorded.
     */
    public boolean updateRequested = false;
    public MethodChannel updateChannel;
    public MethodChannel loginChannel;
    public MethodChannel shareChannel;
    public Ringtone ringtone;
    /**
     * Guards tokensReceiver so that onStart registers it once and onStop only unregisters what was
     * registered.
     */
    public boolean receiverRegistered = false;
    public final EventReceiver tokensReceiver = new EventReceiver(this, 0);

    public static void handleCallDeepLink(Intent intent) {
        Uri uri;
        String lastPathSegment;
        Integer intOrNull;
        if (intent == null || (uri = intent.getData()) == null || !Intrinsics.areEqual(uri.getScheme(), "obvivia") || !Intrinsics.areEqual(uri.getHost(), "call") || (lastPathSegment = uri.getLastPathSegment()) == null || (intOrNull = StringsKt.toIntOrNull(lastPathSegment)) == null) {
            return;
        }
        int callId = intOrNull.intValue();
        if (callId <= 0) {
            return;
        }
        intent.putExtra("openCall", callId);
        String name = uri.getQueryParameter("name");
        int initiatorUserId = 0;
        intent.putExtra("name", name != null ? name : "");
        // Only the exact value 1 counts, so video=true gives false.
        intent.putExtra("callVideo", Intrinsics.areEqual(uri.getQueryParameter("video"), "1"));
        intent.putExtra("callGroup", Intrinsics.areEqual(uri.getQueryParameter("group"), "1"));
        String conversationIdRaw = uri.getQueryParameter("conversationId");
        // A missing or non-numeric conversationId falls back to 0, as initiatorUserId does below.
        Integer intParam = conversationIdRaw != null ? StringsKt.toIntOrNull(conversationIdRaw) : null;
        intent.putExtra("conversationId", intParam != null ? intParam.intValue() : 0);
        String initiatorRaw = uri.getQueryParameter("initiatorUserId");
        if (initiatorRaw != null) {
            Integer intOrNull2 = StringsKt.toIntOrNull(initiatorRaw);
            if (intOrNull2 != null) {
                initiatorUserId = intOrNull2.intValue();
            }
        }
        intent.putExtra("initiatorUserId", initiatorUserId);
    }

    public final void handleLoginDeepLink(Intent intent) {
        Uri uri;
        String scheme;
        if (intent == null || (uri = intent.getData()) == null || (scheme = uri.getScheme()) == null) {
            return;
        }
        String rawPath = uri.getPath();
        if (rawPath == null) {
            rawPath = "";
        }
        boolean isObvivia = scheme.equals("obvivia") && Intrinsics.areEqual(uri.getHost(), "login-qr");
        boolean isWebLogin = (scheme.equals("https") || scheme.equals("http")) && StringsKt.startsWith(rawPath, "/login/qr", false);
        if (!isObvivia && !isWebLogin) {
            return;
        }
        this.pendingLoginUrl = uri.toString();
        MethodChannel methodChannel = this.loginChannel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("open", this.pendingLoginUrl, null);
        }
    }

    /**
     * Runs once, after onCreate: makes the six channels, then hands on the chat and the call that
     * onCreate kept pending.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The array index is the kind passed to MethodChannelHandler and tested below, so
        // reordering the names changes which handler and field each channel gets; obvivia/ringtone
        // and obvivia/inbox are not kept in fields.
        String[] names = {"obvivia/ringtone", "obvivia/chat_head", "obvivia/login", "obvivia/inbox", "obvivia/update", "obvivia/share"};
        for (int kind = 0; kind < names.length; kind++) {
            MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), names[kind]);
            channel.setMethodCallHandler(new MethodChannelHandler(this, kind));
            if (kind == 1) {
                this.eventChannel = channel;
            } else if (kind == 2) {
                this.loginChannel = channel;
            } else if (kind == 4) {
                this.updateChannel = channel;
            } else if (kind == 5) {
                this.shareChannel = channel;
            }
        }
        // onCreate leaves the launch intent's openChat and openCall extras in place, so they are
        // read and sent here once eventChannel exists.
        handleOpenChat(getIntent());
        handleIncomingCall(getIntent());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.apply(getWindow(), true);
        // handleCallDeepLink must come first, because it writes the openCall extra that
        // dismissKeyguardIfNeeded checks and configureFlutterEngine later reads.
        handleCallDeepLink(getIntent());
        handleLoginDeepLink(getIntent());
        dismissKeyguardIfNeeded(getIntent());
        handleUpdateLink(getIntent());
        // false because no channel exists yet; the payload waits in pendingShareData.
        handleShareIntent(getIntent(), false);
    }

    @Override
    public final void onDestroy() {
        // A failing stop() is swallowed so that super.onDestroy still runs.
        try {
            Ringtone ringtone = this.ringtone;
            if (ringtone != null) {
                ringtone.stop();
            }
        } catch (Exception ignored) {
        }
        this.ringtone = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);
        // Same order as onCreate, plus the chat and call handlers; here they and the share handler
        // also send to Dart whenever their channels are set.
        handleCallDeepLink(intent);
        handleLoginDeepLink(intent);
        dismissKeyguardIfNeeded(intent);
        handleUpdateLink(intent);
        handleOpenChat(intent);
        handleIncomingCall(intent);
        handleShareIntent(intent, true);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        EdgeToEdge.apply(getWindow(), true);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Tells ChatHeadService the activity is visible; onStop sends the same action with false.
        // Start failures are ignored.
        Intent fgIntent = new Intent(this, ChatHeadService.class).setAction("foreground").putExtra("foreground", true);
        try {
            startService(fgIntent);
        } catch (Exception ignored) {
        }
        if (!this.receiverRegistered) {
            IntentFilter filter = new IntentFilter("obvivia.TOKENS");
            // From API 33 registration goes through Compat; earlier levels use the plain call.
            if (Build.VERSION.SDK_INT >= 33) {
                Compat.registerReceiver(this, this.tokensReceiver, filter);
            } else {
                registerReceiver(this.tokensReceiver, filter);
            }
            this.receiverRegistered = true;
        }
    }

    @Override
    public final void onStop() {
        // Unregisters before telling the service the activity is hidden, and clears the flag even
        // if unregistering throws.
        if (this.receiverRegistered) {
            try {
                unregisterReceiver(this.tokensReceiver);
            } catch (Exception ignored) {
            }
            this.receiverRegistered = false;
        }
        Intent fgIntent = new Intent(this, ChatHeadService.class).setAction("foreground").putExtra("foreground", false);
        try {
            startService(fgIntent);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    public final void handleShareIntent(Intent intent, boolean notifyFlutter) {
        String action;
        HashMap<String, Object> map;
        if (intent == null || (action = intent.getAction()) == null) {
            return;
        }
        if (!action.equals("android.intent.action.SEND") && !action.equals("android.intent.action.SEND_MULTIPLE")) {
            return;
        }
        String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
        if (subject == null) {
            subject = "";
        }
        String text = intent.getStringExtra("android.intent.extra.TEXT");
        if (text == null) {
            text = "";
        }
        String url = "";
        // The match stops at whitespace, angle brackets and quotes, and only the first match is
        // used.
        Pattern urlPattern = Pattern.compile("(?i)https?://[^\\s<>\"']+");
        Matcher matcher = urlPattern.matcher(text);
        MatchResult match = matcher.find(0) ? matcher.toMatchResult() : null;
        if (match != null) {
            String group = match.group();
            // Drop trailing punctuation that usually belongs to the surrounding sentence
            url = StringsKt.trimEnd(group, '.', ',', ';', ')', ']');
        }
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        // SEND_MULTIPLE reads a list of streams and SEND a single one; null entries are dropped.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            ArrayList<Uri> arrayList = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (arrayList != null) {
                for (Uri uri : arrayList) {
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
        } else {
            Uri uri2 = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
            if (uri2 != null) {
                uris.add(uri2);
            }
        }
        // Copy each shared stream into the cache so it can be handed over by path
        for (Uri uri3 : uris) {
            File dest;
            try {
                // A stream that points into this app's own storage is skipped: no private file leaves.
                if ((getPackageName() + ".fileprovider").equals(uri3.getAuthority()) || ("file".equals(uri3.getScheme())
                        && new File(uri3.getPath()).getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator))) {
                    continue;
                }
                // Each copy lands in cache/inbound-share, named with a millisecond timestamp plus
                // the display name. Every character outside letters, digits, dot, underscore and
                // hyphen becomes _, so "my photo (1).jpg" becomes <time>-my_photo__1_.jpg.
                File cacheDir = new File(getCacheDir(), "inbound-share");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                String displayName = FileUtils.getDisplayName(this, uri3);
                Pattern fileSanitizeRegex = Pattern.compile("[^A-Za-z0-9._-]");
                String replaceAll = fileSanitizeRegex.matcher(displayName).replaceAll("_");
                dest = new File(cacheDir, System.currentTimeMillis() + "-" + replaceAll);
                InputStream input = getContentResolver().openInputStream(uri3);
                // With a null stream no file is written, and the exists check below turns that
                // into a skip.
                if (input != null) {
                    try (InputStream input2 = input; FileOutputStream output = new FileOutputStream(dest)) {
                        ByteStreamsKt.copyTo(input2, output, 8192);
                    }
                }
                if (!dest.exists() || dest.length() <= 0) {
                    dest = null;
                }
            } catch (Exception e) {
                dest = null;
            }
            if (dest != null) {
                String absolutePath = dest.getAbsolutePath();
                filePaths.add(absolutePath);
            }
        }
        // url is not tested, since a text holding only a link already counts as non-blank text.
        if (!StringsKt.isBlank(subject) || !StringsKt.isBlank(text) || !filePaths.isEmpty()) {
            map = MapsKt.hashMapOf(new Pair("title", subject), new Pair("text", text), new Pair("url", url), new Pair("files", filePaths));
        } else {
            map = null;
        }
        if (map != null) {
            this.pendingShareData = map;
            // onCreate passes false because shareChannel does not exist yet; a null channel here
            // likewise just leaves the data parked.
            if (notifyFlutter) {
                MethodChannel channel = this.shareChannel;
                if (channel != null) {
                    channel.invokeMethod("open", map, null);
                }
            }
        }
    }

    /**
     * Collects the openCall extras into pendingCallData, then sends whatever is pending once
     * eventChannel exists. Passing null skips collection and only flushes an earlier call, which
     * is how handleOpenChat uses it.
     */
    public final void handleIncomingCall(Intent intent) {
        HashMap<String, Object> callData;
        if (intent != null) {
            int callId = intent.getIntExtra("openCall", -1);
            if (callId > 0) {
                Pair[] pairArr2 = new Pair[7];
                pairArr2[0] = new Pair("callId", Integer.valueOf(callId));
                String stringExtra = intent != null ? intent.getStringExtra("name") : null;
                if (stringExtra == null) {
                    stringExtra = "";
                }
                pairArr2[1] = new Pair("name", stringExtra);
                // initiatorName is read from the same name extra as name, so both keys carry one
                // value.
                String stringExtra2 = intent != null ? intent.getStringExtra("name") : null;
                if (stringExtra2 == null) {
                    stringExtra2 = "";
                }
                pairArr2[2] = new Pair("initiatorName", stringExtra2);
                pairArr2[3] = new Pair("video", Boolean.valueOf(intent != null ? intent.getBooleanExtra("callVideo", false) : false));
                pairArr2[4] = new Pair("group", Boolean.valueOf(intent != null ? intent.getBooleanExtra("callGroup", false) : false));
                pairArr2[5] = new Pair("conversationId", Integer.valueOf(intent != null ? intent.getIntExtra("conversationId", 0) : 0));
                pairArr2[6] = new Pair("initiatorUserId", Integer.valueOf(intent != null ? intent.getIntExtra("initiatorUserId", 0) : 0));
                this.pendingCallData = MapsKt.hashMapOf(pairArr2);
                if (intent != null) {
                    // Removing openCall stops a later pass over the same intent from building the
                    // call again.
                    intent.removeExtra("openCall");
                }
            }
        }
        MethodChannel channel = this.eventChannel;
        if (channel != null && (callData = this.pendingCallData) != null) {
            channel.invokeMethod("incomingCall", callData, null);
            // Cleared only after sending, so a call that arrives before the channel exists goes
            // out on the next call of this method.
            this.pendingCallData = null;
        }
    }

    /**
     * Sends the chat that this intent opens; pendingChatId keeps it until Dart takes it with
     * pendingOpen, and a later intent does not send it again.
     */
    public final void handleOpenChat(Intent intent) {
        // Unlike pendingChatId, this local is set only from the current intent, so a chat parked
        // earlier is not sent again.
        int chatId = -1;
        if (intent != null) {
            chatId = intent.getIntExtra("openChat", -1);
            if (chatId > 0) {
                this.pendingChatId = chatId;
                intent.removeExtra("openChat");
            }
        }
        MethodChannel channel = this.eventChannel;
        if (channel == null) {
            // Before the channel exists the chat id stays in pendingChatId and no pending call is
            // flushed.
            return;
        }
        if (chatId > 0) {
            channel.invokeMethod("open", Integer.valueOf(this.pendingChatId), null);
        }
        handleIncomingCall(null);
    }

    public final void handleUpdateLink(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (Intrinsics.areEqual(uri != null ? uri.getScheme() : null, "obvivia") && Intrinsics.areEqual(uri.getHost(), "app-update")) {
            this.updateRequested = true;
            MethodChannel channel = this.updateChannel;
            if (channel != null) {
                channel.invokeMethod("requested", null, null);
            }
        }
    }

    /**
     * Acts only on intents carrying an openChat or openCall id above 0, so an ordinary launch
     * leaves the lock screen alone. The window flags need API 27 and the keyguard dismiss request
     * needs API 26; older levels do nothing here.
     */
    public final void dismissKeyguardIfNeeded(Intent intent) {
        int chatId = intent != null ? intent.getIntExtra("openChat", -1) : -1;
        int callId = intent != null ? intent.getIntExtra("openCall", -1) : -1;
        if (chatId <= 0 && callId <= 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.showWhenLocked(this);
            WindowFlags.turnScreenOn(this);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            Compat.requestDismissKeyguard(getSystemService(KeyguardManager.class), this);
        }
    }
}
