package com.valsaza.webrtc.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.*;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import callbacks.ResultHolder;
import capture.CaptureCallbackAdapter;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import support.ProxyRegistrar;
import webview.*;

@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {
    @Test
    public void errorsPostedToMainLooper() {
        DartExecutor.Reply reply = new DartExecutor.Reply();
        List<Object> events = new ArrayList<>();
        new AnyThreadResult(reply).error("E1", "bad", null);
        new AnyThreadSink(new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String message, Object details) { events.add(code + " " + message); }
        }).error("E2", "worse", null);
        assertFalse(reply.answered);
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("E1 bad", reply.errorCode + " " + reply.errorMessage);
        assertEquals(List.of("E2 worse"), events);
    }

    @Test
    public void selector2AndUnknownRelayError() {
        for (int selector : new int[] {2, 99}) {
            DartExecutor.Reply reply = new DartExecutor.Reply();
            new DispatchRunnable(new ResultHolder(reply), "E" + selector, "m", null, selector).run();
            assertEquals("E" + selector, reply.errorCode);
        }
    }

    @Test
    public void webViewClientEventsSentOnlyForKnownClient() {
        List<List<Object>> sent = new ArrayList<>();
        InstanceManager instances = new InstanceManager();
        WebViewClientImpl client = new WebViewClientImpl(new WebViewClientApi(
                new ProxyRegistrar(instances, (channel, message, reply) -> sent.add(Arrays.asList(channel, message)))));
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        Message a = Message.obtain();
        Message b = Message.obtain();
        String[] names = {"onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError"};
        for (int s = 3; s <= 6; s++) {
            DispatchRunnable run = new DispatchRunnable(client, view, s == 3 ? a : null, s == 3 ? b : null, s);
            Exception e = assertThrows(IllegalStateException.class, run::run);
            assertTrue(e.getMessage(), e.getMessage().startsWith("missing-instance-error") && e.getMessage().contains(names[s - 3]));
        }
        assertTrue(sent.isEmpty());
        instances.identifiers.put(client, 1L);
        for (int s = 3; s <= 6; s++) {
            new DispatchRunnable(client, view, s == 3 ? a : null, s == 3 ? b : null, s).run();
            assertEquals(Arrays.asList("dev.flutter.pigeon.webview_flutter_android.WebViewClient." + names[s - 3],
                    Arrays.asList(client, view, s == 3 ? a : null, s == 3 ? b : null)), sent.get(s - 3));
        }
    }

    @Test
    public void captureOutcomesForwarded() {
        List<String> calls = new ArrayList<>();
        CaptureCallbackAdapter adapter = new CaptureCallbackAdapter(new CameraCaptureSession.CaptureCallback() {
            @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult t) { calls.add("completed"); }
            @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) { calls.add("failed"); }
        });
        new DispatchRunnable(adapter, null, null, null, 7).run();
        new DispatchRunnable(adapter, null, null, null, 8).run();
        assertEquals(List.of("completed", "failed"), calls);
    }

    @Test
    public void notImplementedRunnableAnswersNotImplemented() {
        DartExecutor.Reply reply = new DartExecutor.Reply();
        new NotImplementedRunnable(reply, 0).run();
        assertTrue(reply.notImplemented);
    }
}
