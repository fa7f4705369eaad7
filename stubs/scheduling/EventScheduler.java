// Stand-in for the transport's event scheduler: registered backends by name, and the guard.
package scheduling;

import backends.Backend;
import guard.ExecutionGuard;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class EventScheduler {
    public static final Logger logger = Logger.getLogger(EventScheduler.class.getName());

    public final Map<String, Backend> backendRegistry = new HashMap<>();
    public final ExecutionGuard guard;

    public EventScheduler(ExecutionGuard guard) {
        this.guard = guard;
    }
}
