// Stand-in for the transport's scheduling task: selector 19, the one used here, stores the event.
package tasks;

import persistence.EventStore;
import scheduling.EventScheduler;
import transport.TransportEvent;
import transport.TransportTarget;

public final class ScheduledTask implements Runnable {
    public final EventScheduler scheduler;
    public final TransportTarget target;
    public final TransportEvent event;
    public final int selector;

    public ScheduledTask(EventScheduler scheduler, TransportTarget target, TransportEvent event, int selector) {
        this.scheduler = scheduler;
        this.target = target;
        this.event = event;
        this.selector = selector;
    }

    @Override
    public void run() {
        ((EventStore) scheduler.guard).persist(target, event);
    }
}
