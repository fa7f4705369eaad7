// Stand-in for a library's channel handler: only its type picks a WorkRunnable constructor.
package channel;

public interface ChannelHandler {
}
