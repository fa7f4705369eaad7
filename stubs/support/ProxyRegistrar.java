// Stand-in for webview_flutter's proxy registrar: instance manager, messenger to Dart, codec.
package support;

import messaging.MessageSender;
import webview.InstanceManager;

import java.util.function.UnaryOperator;

public final class ProxyRegistrar {
    public final InstanceManager instanceManager;
    public final MessageSender messenger;

    public ProxyRegistrar(InstanceManager instanceManager, MessageSender messenger) {
        this.instanceManager = instanceManager;
        this.messenger = messenger;
    }

    // The Dart side here is a Java stand-in, so values pass as they are.
    public UnaryOperator<Object> getCodec() {
        return UnaryOperator.identity();
    }
}
