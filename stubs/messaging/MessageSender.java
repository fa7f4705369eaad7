// Stand-in for Flutter's BinaryMessenger as webview_flutter sends on it: a message on a named channel.
package messaging;

import webview.ReplyHandler;

public interface MessageSender {
    void send(String channel, Object message, ReplyHandler reply);
}
