/*
 * Runs ChatHeadService against a local ChatServer. Before each test it logs in, launches the app
 * and arms the chat head with the server URL and token pair. It then waits until lastMessageId and
 * lastSignature are set and pulseLock plus pollLock reads zero. Tests change server state
 * (messages, calls, token expiry, shutdown) and wait for the notifications and service fields that
 * follow. notification(id) searches the notifications currently posted, and tapIntent reads the
 * Intent behind a notification's content PendingIntent.
 */
package com.obvivia.obvivia_app;

import static com.obvivia.obvivia_app.App.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import app.chathead.ServiceTask;

import chatserver.ChatServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    ChatServer server;
    String[] tokens;
    App app;
    ChatHeadService service;

    @Before
    public void arm() throws Exception {
        server = new ChatServer(0);
        // tokens[0] is passed as the access token and tokens[1] as the refresh token in the arm
        // call below.
        tokens = server.login();
        app = App.launch(null);
        app.allowRingtones();
        // Ringtone media and the notification permission are set before arming, so a call or
        // message seen after the first poll can ring and post.
        shadowOf(app.activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        app.call("chat_head", "arm", args("baseUrl", server.url(), "accessToken", tokens[0], "refreshToken", tokens[1]));
        service = app.service(ChatHeadService.class);
        app.waitUntil(() -> service.lastMessageId >= 0 && service.lastSignature != null && service.pulseLock.get() + service.pollLock.get() == 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Notification notification(int id) {
        for (StatusBarNotification posted : shadowOf(service.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        return null;
    }

    static Intent tapIntent(Notification notification) {
        // The shadow returns the Intent the PendingIntent was made from, so extras are checked
        // without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newMessageBecomesANotificationThatOpensItsChat() throws Exception {
        server.addMessage(12, "Ann", "hi");
        // Message notifications here use 50000 plus the chat id, as in 50012 for chat 12 and 50005
        // for chat 5, and tapping must carry openChat 12.
        app.waitUntil(() -> notification(50012) != null);
        Notification posted = notification(50012);
        assertEquals("Ann: hi", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(12, tapIntent(posted).getIntExtra("openChat", -1));
        // Opening the app clears them.
        app.call("chat_head", "foreground", args("foreground", true));
        assertNull(notification(50012));
    }

    @Test
    public void incomingCallRingsUntilItEnds() throws Exception {
        // The tap intent is expected to carry 7, Bo, true, 3 and 9 from this call as openCall,
        // name, callVideo, conversationId and initiatorUserId.
        server.startCall(7, "Bo", true, false, 3, 9);
        app.waitUntil(() -> notification(74) != null);
        assertTrue(service.callActive && service.ringtone.isPlaying());
        Intent tap = tapIntent(notification(74));
        assertEquals("7 Bo true 3 9", tap.getIntExtra("openCall", 0) + " " + tap.getStringExtra("name") + " "
                + tap.getBooleanExtra("callVideo", false) + " " + tap.getIntExtra("conversationId", 0) + " " + tap.getIntExtra("initiatorUserId", 0));
        server.endCall();
        // Once the server ends the call, the service must stop ringing and drop its Ringtone, not
        // only clear the notification.
        app.waitUntil(() -> notification(74) == null);
        assertFalse(service.callActive);
        assertNull(service.ringtone);
        assertNull(notification(74));
    }

    @Test
    public void expiredTokenIsRefreshedAndReachesDart() throws Exception {
        server.expire(tokens[0]);
        server.addMessage(5, "Ann", "after expiry");
        // The message is added after expiry; the test waits for both its notification and a call
        // to Dart, and the renewed access token must match in prefs and in the tokens call.
        app.waitUntil(() -> notification(50005) != null && app.last("chat_head") != null);
        String access = service.prefs().getString("access", "");
        assertNotEquals(tokens[0], access);
        assertEquals("tokens", app.last("chat_head").method);
        assertEquals(access, ((Map<?, ?>) app.last("chat_head").arguments).get("access"));
        assertNotNull(notification(50005));
    }

    DartExecutor.Reply refreshSession(String failedAccess) throws Exception {
        DartExecutor.Reply reply = app.call("chat_head", "refreshSession", args("failedAccess", failedAccess));
        // call() returns after one idle, so this helper keeps stepping time until the reply is
        // answered.
        app.waitUntil(() -> reply.answered);
        return reply;
    }

    @Test
    public void refreshSessionAnswersANewPairOrAnError() throws Exception {
        Map<?, ?> renewed = (Map<?, ?>) refreshSession(tokens[0]).value;
        assertNotEquals(tokens[0], renewed.get("access"));
        // latestTokens must return the exact pair refreshSession answered.
        assertEquals(renewed, app.call("chat_head", "latestTokens", null).value);
        // A pair already renewed since the failure is answered as it is.
        assertEquals(renewed, refreshSession("older").value);
        app.call("chat_head", "storeTokens", args("access", "x", "refresh", "unknown"));
        // Stored tokens whose refresh value the server does not know make the next refresh answer
        // the refresh_failed error.
        assertEquals("refresh_failed", refreshSession("x").errorCode);
    }

    @Test
    public void changedSignatureReloadsAndUnreachableServerChangesNothing() throws Exception {
        String signature = service.lastSignature;
        assertNotNull(signature);
        server.addMessage(8, "Cy", "new");
        // Runs the service job synchronously with 4 as the trailing int, so the new message is
        // picked up without waiting for scheduled work.
        new ServiceTask(service, 4).run();
        assertNotEquals(signature, service.lastSignature);
        assertNotNull(notification(50008));
        server.stop();
        signature = service.lastSignature;
        // With the server stopped, another run must keep the signature and lastMessageId and leave
        // the latest wake lock released.
        new ServiceTask(service, 4).run();
        assertEquals(signature, service.lastSignature);
        assertEquals(1, service.lastMessageId);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
