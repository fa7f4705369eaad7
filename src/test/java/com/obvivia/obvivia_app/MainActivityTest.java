package com.obvivia.obvivia_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.Ringtone;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void callLinkSendsIncomingCallOnceChannelsExistAndDismissesKeyguard() {
        App app = App.launch("obvivia://call/7?name=Ann&video=1&group=1&conversationId=3&initiatorUserId=9");
        assertEquals("incomingCall", app.last("chat_head").method);
        assertEquals(Map.of("callId", 7, "name", "Ann", "initiatorName", "Ann", "video", true, "group", true,
                "conversationId", 3, "initiatorUserId", 9), app.last("chat_head").arguments);
        assertTrue(shadowOf(app.activity).getShowWhenLocked() && shadowOf(app.activity).getTurnScreenOn());
        // An id of zero, or one that is no number, is dropped; "true" is not "1".
        app.dart.received.clear();
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obvivia://call/0?name=Bo")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obvivia://call/x")));
        assertNull(app.last("chat_head"));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obvivia://call/8?video=true")));
        assertEquals(false, ((Map<?, ?>) app.last("chat_head").arguments).get("video"));
    }

    @Test
    public void loginLinkIsPendingOnceAndSentWhenChannelExists() {
        App app = App.launch("obvivia://login-qr?code=1");
        assertEquals("obvivia://login-qr?code=1", app.call("login", "pending", null).value);
        assertNull(app.call("login", "pending", null).value);
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/other")));
        assertNull(app.last("login"));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/login/qr/abc")));
        assertEquals("open https://chat.example/login/qr/abc", app.last("login").toString());
    }

    @Test
    public void updateLinkIsPendingOnceAndSentWhenChannelExists() {
        App app = App.launch("obvivia://app-update");
        assertEquals(true, app.call("update", "pendingUpdate", null).value);
        assertEquals(false, app.call("update", "pendingUpdate", null).value);
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obvivia://app-update")));
        assertEquals("requested", app.last("update").method);
    }

    @Test
    public void sharedTextAndStreamsAreTakenOnceAndAcked() throws Exception {
        App app = App.launch(null);
        Uri photo = Uri.parse("content://files/my photo (1).jpg");
        Uri empty = Uri.parse("content://files/empty.txt");
        shadowOf(app.activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(app.activity.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        app.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_SUBJECT, "Trip")
                .putExtra(Intent.EXTRA_TEXT, "See HTTPS://x.org/a?b=1). Bye")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(photo, empty))));
        assertEquals("open", app.last("share").method);
        Map<?, ?> shared = (Map<?, ?>) app.call("share", "take", null).value;
        assertEquals("Trip", shared.get("title"));
        assertEquals("HTTPS://x.org/a?b=1", shared.get("url"));
        List<?> files = (List<?>) shared.get("files");
        assertEquals(1, files.size());
        File copy = new File((String) files.get(0));
        assertEquals(new File(app.activity.getCacheDir(), "inbound-share"), copy.getParentFile());
        assertTrue(copy.getName().endsWith("-my_photo__1_.jpg") && copy.length() == 3);
        assertNull(app.call("share", "take", null).value);
        // A blank share leaves nothing; ack clears what is pending.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "));
        assertNull(app.call("share", "take", null).value);
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals(true, app.call("share", "ack", null).value);
        assertNull(app.call("share", "take", null).value);
        // A stream that points into the app's own storage is not copied out.
        File secret = new File(app.activity.getFilesDir(), "secret");
        Files.write(secret.toPath(), new byte[] {7});
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        assertNull(app.call("share", "take", null).value);
    }

    @Test
    public void openChatIsSentAndPendingOnceAndFlushesAPendingCall() {
        App app = new App(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("openChat", 5));
        assertEquals("open 5", app.last("chat_head").toString());
        assertEquals(5, app.call("chat_head", "pendingOpen", null).value);
        assertEquals(-1, app.call("chat_head", "pendingOpen", null).value);
        app.controller.newIntent(new Intent().putExtra("openChat", 0).putExtra("openCall", 4).putExtra("name", "Cy"));
        assertEquals(-1, app.call("chat_head", "pendingOpen", null).value);
        assertEquals("incomingCall", app.last("chat_head").method);
        // A chat that Dart was sent is not sent again by a later intent.
        app.controller.newIntent(new Intent().putExtra("openChat", 6));
        assertEquals("open 6", app.last("chat_head").toString());
        app.dart.received.clear();
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi"));
        assertNull(app.last("chat_head"));
    }

    @Test
    public void tokensBroadcastReachesDartOnlyWithBothTokensWhileStarted() {
        App app = App.launch(null);
        app.activity.sendBroadcast(new Intent("obvivia.TOKENS").putExtra("access", "a").putExtra("refresh", " "));
        app.idle();
        assertNull(app.last("chat_head"));
        app.activity.sendBroadcast(new Intent("obvivia.TOKENS").putExtra("access", "a").putExtra("refresh", "r"));
        app.idle();
        assertEquals("tokens {access=a, refresh=r}", app.last("chat_head").toString());
        app.controller.pause().stop();
        app.dart.received.clear();
        app.activity.sendBroadcast(new Intent("obvivia.TOKENS").putExtra("access", "b").putExtra("refresh", "r"));
        app.idle();
        assertNull(app.last("chat_head"));
    }

    @Test
    public void lifecycleTellsChatHeadServiceForegroundAndDestroyStopsRingtone() {
        App app = App.launch(null);
        app.allowRingtones();
        assertTrue(app.service(ChatHeadService.class).appInForeground);
        app.call("ringtone", "start", null);
        Ringtone ringtone = app.activity.ringtone;
        assertTrue(ringtone.isPlaying());
        app.controller.pause().stop();
        app.idle();
        assertFalse(app.service(ChatHeadService.class).appInForeground);
        app.controller.destroy();
        assertFalse(ringtone.isPlaying());
        assertNull(app.activity.ringtone);
    }
}
