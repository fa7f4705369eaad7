package com.valsaza.webrtc.utils;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

// Lets a plugin answer from any thread: Flutter takes answers on the main thread only.
public final class AnyThreadResult implements MethodChannel.Result {

    public final MethodChannel.Result result;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public AnyThreadResult(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        handler.post(() -> result.success(value));
    }

    @Override
    public void error(String code, String message, Object details) {
        handler.post(new DispatchRunnable(this, code, message, details, 0));
    }

    @Override
    public void notImplemented() {
        handler.post(new NotImplementedRunnable(result, 0));
    }

    // DispatchRunnable selector 0 calls this once on the main thread.
    public static void deliverError(AnyThreadResult target, String code, String message, Object details) {
        target.result.error(code, message, details);
    }
}
