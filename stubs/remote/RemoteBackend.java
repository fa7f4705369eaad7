// Stand-in for the transport's remote backend: decorate marks an event with the backend that sends it.
package remote;

import backends.Backend;
import transport.TransportEvent;

public final class RemoteBackend implements Backend {
    public final String name;

    public RemoteBackend(String name) {
        this.name = name;
    }

    public TransportEvent decorate(TransportEvent event) {
        return new TransportEvent(event.payload, name);
    }
}
