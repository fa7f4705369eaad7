package com.valsaza.webrtc.utils;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

// Lets a plugin send events from any thread: Flutter takes them on the main thread only.
public final class AnyThreadSink implements EventChannel.EventSink {

    public final EventChannel.EventSink sink;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public AnyThreadSink(EventChannel.EventSink sink) {
        this.sink = sink;
    }

    @Override
    public void success(Object event) {
        handler.post(() -> sink.success(event));
    }

    @Override
    public void error(String code, String message, Object details) {
        handler.post(new DispatchRunnable(this, code, message, details, 1));
    }

    // DispatchRunnable selector 1 calls this once on the main thread.
    public static void deliverError(AnyThreadSink target, String code, String message, Object details) {
        target.sink.error(code, message, details);
    }
}
