// Stand-in for the transport's execution guard: the event store plays it (persistence.EventStore).
package guard;

public interface ExecutionGuard {
}
