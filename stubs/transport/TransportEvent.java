// Stand-in for the transport's event: a payload and the backend that decorated it (null before).
package transport;

public final class TransportEvent {
    public final String payload;
    public final String backend;

    public TransportEvent(String payload, String backend) {
        this.payload = payload;
        this.backend = backend;
    }
}
