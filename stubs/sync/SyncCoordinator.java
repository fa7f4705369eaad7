// Stand-in for a sync library's coordinator: one lock shared by all sync work; process applies a task.
package sync;

public final class SyncCoordinator {
    public static final Object lock = new Object();

    public static void process(SyncCoordinator coordinator, SyncTask task) {
        task.apply(coordinator);
    }
}
