package com.valsaza.webrtc.utils;

import io.flutter.plugin.common.MethodChannel;

// Reports "not implemented" to the wrapped result when run.
public final class NotImplementedRunnable implements Runnable {

    public final int selector;

    public final MethodChannel.Result target;

    public NotImplementedRunnable(MethodChannel.Result result, int selector) {
        this.selector = selector;
        this.target = result;
    }

    @Override
    public final void run() {
        // Every selector value ends in notImplemented; the stored value never changes the outcome.
        switch (this.selector) {
            default:
                this.target.notImplemented();
                return;
        }
    }
}
