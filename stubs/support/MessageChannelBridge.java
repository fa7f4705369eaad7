// Stand-in for Flutter's BasicMessageChannel as webview_flutter uses it: a named channel to Dart.
package support;

import messaging.MessageSender;
import webview.ReplyHandler;

import java.util.function.UnaryOperator;

/**
 * Unlike BasicMessageChannel, the message is not encoded to bytes and the reply is not decoded,
 * and taskQueue is only stored.
 */
public final class MessageChannelBridge {
    public final MessageSender sender;
    public final String name;
    public final UnaryOperator<Object> codec;
    public final Object taskQueue;
    public final int selector;

    public MessageChannelBridge(MessageSender sender, String name, UnaryOperator<Object> codec, Object taskQueue, int selector) {
        this.sender = sender;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
        this.selector = selector;
    }

    public void send(Object message, ReplyHandler reply) {
        sender.send(name, codec.apply(message), reply);
    }
}
