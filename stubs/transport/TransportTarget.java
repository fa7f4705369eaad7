// Stand-in for the transport's destination: the name of the backend that should send the event.
package transport;

public final class TransportTarget {
    public final String backendName;

    public TransportTarget(String backendName) {
        this.backendName = backendName;
    }
}
