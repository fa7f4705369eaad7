package com.obvivia.obvivia_app;

import static com.obvivia.obvivia_app.App.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
    final App app = App.launch(null);
    ChatHeadService service;
    LinearLayout head;

    void show(int id, String url) throws InterruptedException {
        app.call("chat_head", "show", args("id", id, "name", "ann", "url", url, "preview", "Hello there"));
        service = app.service(ChatHeadService.class);
        head = service.chatHeadView;
        app.waitFor(300);
    }

    WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) head.getLayoutParams();
    }

    /** Presses the head, moves it by dx and dy over the given milliseconds, and lets go. */
    void drag(float dx, float dy, long millis) throws InterruptedException {
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        app.waitFor(1500);
    }

    @Test
    public void showPutsTheHeadOnScreenAndTheNewestAvatarWins() throws Exception {
        byte[] png = Files.readAllBytes(Path.of("src/main/res/drawable/ic_notification.png"));
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger served = new AtomicInteger();
        images.createContext("/", exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png";
        show(3, url);
        assertNotNull(head.getParent());
        assertEquals(service.dp(120), params().y);
        assertEquals("Hello there", ((TextView) head.getChildAt(0)).getText().toString());
        app.waitUntil(() -> head.findViewById(462850).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, head.findViewById(462850).getVisibility());
        // A second show replaces the head; the first one's late image is dropped.
        show(4, url);
        LinearLayout first = head;
        show(5, "");
        app.waitUntil(() -> served.get() == 2);
        app.waitFor(500);
        images.stop(0);
        assertNull(first.getParent());
        assertEquals(View.GONE, head.findViewById(462850).getVisibility());
        assertEquals("A", ((TextView) ((android.view.ViewGroup) head.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    @Test
    public void droppingTheHeadOnTheCloseTargetDismissesItOnce() throws Exception {
        show(3, "");
        int[] screen = {service.getScreenSize().first, service.getScreenSize().second};
        drag(screen[0] / 2f - params().x - params().width / 2f, screen[1] - service.dp(100) - params().y - params().height / 2f, 1000);
        assertNull(head.getParent());
        assertNull(service.closeTarget);
        assertEquals(3, app.call("chat_head", "consumeDismiss", null).value);
        assertEquals(-1, app.call("chat_head", "consumeDismiss", null).value);
    }

    @Test
    public void tapOpensTheChat() throws Exception {
        show(3, "");
        drag(0, 0, 50);
        assertNull(head.getParent());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("openChat", -1));
    }

    @Test
    public void slowReleaseSnapsToTheNearerEdge() throws Exception {
        show(3, "");
        drag(20 - params().x, 30, 10000);
        assertEquals(0, params().x);
        assertEquals(service.dp(120) + 30, params().y);
        assertNull(service.closeTarget);
    }

    @Test
    public void flingMovesAndStopsInsideTheScreen() throws Exception {
        show(3, "");
        head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 150, 100, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 1016, MotionEvent.ACTION_MOVE, 100, 100, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(0, 1016, MotionEvent.ACTION_UP, 100, 100, 0));
        assertNotNull(service.flingRunnable);
        app.waitFor(2000);
        assertNull(service.flingRunnable);
        // It bounced off the edges and came to rest against one of them.
        int right = service.getScreenSize().first - params().width;
        assertTrue(params().x == 0 || params().x == right);
        assertTrue(params().y >= 0 && params().y <= service.getScreenSize().second - params().height);
        assertNotNull(head.getParent());
    }

    @Test
    public void stopRemovesTheHead() throws Exception {
        show(3, "");
        app.call("chat_head", "stop", null);
        assertNull(head.getParent());
        assertNull(app.service(ChatHeadService.class));
    }
}
