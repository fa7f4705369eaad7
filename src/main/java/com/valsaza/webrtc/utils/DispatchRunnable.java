package com.valsaza.webrtc.utils;

import support.MessageChannelBridge;
import support.ProxyRegistrar;
import support.ReplyCallback;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import callbacks.ResultHolder;

import capture.CaptureCallbackAdapter;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.Z_2;

import webview.ReplyHandler;
import webview.WebViewClientApi;
import webview.WebViewClientImpl;

import kotlin.collections.CollectionsKt;

// Runs one of several deferred callbacks; selector picks which one and how the four values are read.
public final class DispatchRunnable implements Runnable {

    public final int selector;

    public final Object target;

    public final Object first;

    public final Object second;

    public final Object third;

    /**
     * The caller must order the four values to suit the selector. A mismatch fails with
     * ClassCastException when run, not when built.
     */
    public DispatchRunnable(Object target, Object first, Object second, Object third, int selector) {
        this.selector = selector;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Selectors 0 to 2 and any unlisted value relay an error code, message and details.
        // Selectors 3 to 6 forward WebViewClient events over a channel. Selectors 7 and 8 forward
        // camera capture outcomes.
        switch (this.selector) {
            case 0:
                // first and second must be Strings. third is passed through as error details of
                // any type, null included.
                AnyThreadResult.deliverError(
                        (AnyThreadResult)this.target,
                        (String)this.first,
                        (String)this.second,
                        this.third);
                break;
            case 1:
                AnyThreadSink.deliverError(
                        (AnyThreadSink)this.target,
                        (String)this.first,
                        (String)this.second,
                        this.third);
                break;
            // The default branch does the same thing, so an unknown selector reports an error
            // instead of being ignored.
            case 2:
                ((ResultHolder)this.target).result
                        .error(
                                (String)this.first, (String)this.second, this.third);
                break;
            case 3: {
                WebViewClientImpl client = (WebViewClientImpl)this.target;
                WebView view = (WebView)this.first;
                Message dontResend = (Message)this.second;
                Message resend = (Message)this.third;
                WebViewClientApi api = client.api;
                ReplyCallback callback = new ReplyCallback(8);
                ProxyRegistrar registrar = api.registrar;
                // The client must already be in the instance manager. If it is not, a
                // missing-instance error is raised and nothing is sent over the channel.
                if (!registrar.instanceManager.containsInstance(client)) {
                    Z_2.x("missing-instance-error",
                            "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    // The list order is client, view, then the two event values. It must match
                    // what the receiver of this channel name expects.
                    new MessageChannelBridge(registrar.messenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                            registrar.getCodec(), null, 19)
                            .send(CollectionsKt.listOf(new Object[]{client, view, dontResend, resend}), new ReplyHandler(callback, 27));
                }
                break;
            }
            case 4: {
                WebViewClientImpl client = (WebViewClientImpl)this.target;
                WebView view = (WebView)this.first;
                SslErrorHandler handler = (SslErrorHandler)this.second;
                SslError error = (SslError)this.third;
                WebViewClientApi api = client.api;
                ReplyCallback callback = new ReplyCallback(8);
                ProxyRegistrar registrar = api.registrar;
                // Same registration check as selector 3. An unregistered client sends nothing.
                if (!registrar.instanceManager.containsInstance(client)) {
                    Z_2.x("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    new MessageChannelBridge(registrar.messenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                            registrar.getCodec(), null, 19)
                            .send(CollectionsKt.listOf(new Object[]{client, view, handler, error}), new ReplyHandler(callback, 28));
                }
                break;
            }
            case 5: {
                WebViewClientImpl client = (WebViewClientImpl)this.target;
                WebView view = (WebView)this.first;
                WebResourceRequest request = (WebResourceRequest)this.second;
                WebResourceError error = (WebResourceError)this.third;
                WebViewClientApi api = client.api;
                ReplyCallback callback = new ReplyCallback(8);
                ProxyRegistrar registrar = api.registrar;
                // Same registration check as selector 3. Here the event values are the request and
                // its WebResourceError.
                if (!registrar.instanceManager.containsInstance(client)) {
                    Z_2.x("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    new MessageChannelBridge(registrar.messenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                            registrar.getCodec(), null, 19)
                            .send(CollectionsKt.listOf(new Object[]{client, view, request, error}), new ReplyHandler(callback, 24));
                }
                break;
            }
            case 6: {
                WebViewClientImpl client = (WebViewClientImpl)this.target;
                WebView view = (WebView)this.first;
                WebResourceRequest request = (WebResourceRequest)this.second;
                WebResourceResponse response = (WebResourceResponse)this.third;
                WebViewClientApi api = client.api;
                ReplyCallback callback = new ReplyCallback(8);
                ProxyRegistrar registrar = api.registrar;
                // Same registration check as selector 3. Here the event values are the request and
                // its WebResourceResponse.
                if (!registrar.instanceManager.containsInstance(client)) {
                    Z_2.x("missing-instance-error",
                            "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    new MessageChannelBridge(registrar.messenger,
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                            registrar.getCodec(), null, 19)
                            .send(CollectionsKt.listOf(new Object[]{client, view, request, response}), new ReplyHandler(callback, 17));
                }
                break;
            }
            // Selectors 7 and 8 only forward to the wrapped callback, on whichever thread runs
            // this.
            case 7:
                ((CaptureCallbackAdapter)this.target).callback
                        .onCaptureCompleted(
                                (CameraCaptureSession)this.first,
                                (CaptureRequest)this.second,
                                (TotalCaptureResult)this.third);
                break;
            case 8:
                ((CaptureCallbackAdapter)this.target).callback
                        .onCaptureFailed(
                                (CameraCaptureSession)this.first,
                                (CaptureRequest)this.second,
                                (CaptureFailure)this.third);
                break;
            // Any selector outside 0 to 8 behaves like selector 2.
            default:
                ((ResultHolder)this.target).result
                        .error(
                                (String)this.first, (String)this.second, this.third);
        }
    }
}
