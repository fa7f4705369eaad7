// Stand-in for the transport's event store: keeps events in memory; work runs under its lock.
package persistence;

import guard.ExecutionGuard;
import transport.TransportEvent;
import transport.TransportTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EventStore implements ExecutionGuard {
    public final List<Map.Entry<TransportTarget, TransportEvent>> events = new ArrayList<>();

    public synchronized void runGuarded(Runnable work) {
        work.run();
    }

    public synchronized void persist(TransportTarget target, TransportEvent event) {
        events.add(Map.entry(target, event));
    }
}
