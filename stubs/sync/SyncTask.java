// Stand-in for a sync library's task: work applied to the coordinator.
package sync;

public interface SyncTask {
    void apply(SyncCoordinator coordinator);
}
