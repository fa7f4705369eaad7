/*
 * Exercises four WorkRunnable jobs, each built through its own constructor and run synchronously
 * on the test thread: storing a transport event, serving secure-storage method calls, delivering a
 * Callable's result through a Handler, and running a sync task under a lock. The storage helper
 * turns a method name and key, value and resetOnError arguments into a MethodCall and returns the
 * DartExecutor.Reply, so tests can read its value or errorCode. All storage calls in a test share
 * one SecureStoragePlugin over the application's SecureStore, so a write is visible to later reads
 * in the same test.
 */
package app.chathead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import callbacks.ResultConsumer;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import persistence.EventStore;
import remote.RemoteBackend;
import reply.ReplyCallback;
import scheduling.EventScheduler;
import securestorage.SecureStoragePlugin;
import storage.SecureStore;
import sync.SyncCoordinator;
import sync.SyncTask;
import transport.TransportEvent;
import transport.TransportTarget;

@RunWith(RobolectricTestRunner.class)
public class WorkRunnableTest {
    private final SecureStoragePlugin plugin =
            new SecureStoragePlugin(new SecureStore(RuntimeEnvironment.getApplication()));

    /**
     * All three arguments are always put in the map, so key or value may be present as null, and
     * resetOnError is passed as the given string rather than as a boolean.
     */
    private DartExecutor.Reply storage(String method, String key, String value, String reset) {
        Map<String, Object> args = new HashMap<>();
        args.put("key", key);
        args.put("value", value);
        args.put("options", Map.of("resetOnError", reset));
        DartExecutor.Reply reply = new DartExecutor.Reply();
        new WorkRunnable(new MethodCall(method, args), reply, plugin, 2).run();
        return reply;
    }

    @Test
    public void eventStoredOnRegisteredBackendOnly() {
        EventStore store = new EventStore();
        EventScheduler scheduler = new EventScheduler(store);
        // Only "cct" gets a backend; the second event targets a name that has no entry.
        scheduler.backendRegistry.put("cct", new RemoteBackend("cct"));
        TransportTarget target = new TransportTarget("cct");
        new WorkRunnable(scheduler, target, new TransportEvent("e1", null), 1).run();
        assertSame(target, store.events.get(0).getKey());
        assertEquals("cct", store.events.get(0).getValue().backend);

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        // The scheduler's static logger is captured so the rejection message can be read; the
        // StreamHandler buffers, so it must be flushed before the stream is read.
        EventScheduler.logger.addHandler(handler);
        new WorkRunnable(scheduler, new TransportTarget("none"), new TransportEvent("e2", null), 1).run();
        handler.flush();
        assertTrue(log.toString().contains("'none' is not registered"));
        // The count stays at one because the unregistered target adds nothing.
        assertEquals(1, store.events.size());
    }

    @Test
    public void secureStorageCalls() {
        storage("write", "a", "1", "false");
        storage("write", "b", "2", "false");
        assertEquals("1", storage("read", "a", null, "false").value);
        assertEquals(true, storage("containsKey", "a", null, "false").value);
        assertEquals(Map.of("a", "1", "b", "2"), storage("readAll", null, null, "false").value);
        storage("delete", "a", null, "false");
        assertEquals(false, storage("containsKey", "a", null, "false").value);
        storage("deleteAll", null, null, "false");
        assertEquals(Map.of(), storage("readAll", null, null, "false").value);
        SharedPreferences prefs = plugin.storage.preferences;
        // After deleteAll only the two algorithm entries may remain, so per-key data is removed
        // while the store's own entries survive.
        assertEquals(Set.of("FlutterSecureSAlgorithmKey", "FlutterSecureSAlgorithmStorage"), prefs.getAll().keySet());
    }

    @Test
    public void secureStorageFailures() {
        // Writing a null value is expected to fail with error code "null" and leave no key behind.
        assertEquals("null", storage("write", "a", null, "false").errorCode);
        assertEquals(false, storage("containsKey", "a", null, "false").value);
        // A value the store cannot decode fails the read.
        plugin.storage.preferences.edit().putString("bad", "%%").commit();
        assertEquals("Exception encountered", storage("read", "bad", null, "false").errorCode);
        // With resetOnError set to "true", the same unreadable entry answers "Data has been reset"
        // as a value rather than an error, and the readAll that follows finds nothing, so the
        // reset emptied the store.
        assertEquals("Data has been reset", storage("read", "bad", null, "true").value);
        assertEquals(Map.of(), storage("readAll", null, null, "false").value);
    }

    @Test
    public void callableResultDeliveredOnHandlerThread() {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        ResultConsumer consumer = value -> got.add(value + "@" + Thread.currentThread().getName());
        // Both runs return at once, and the consumer must not be called on the test thread;
        // results are posted to the worker's handler and arrive only when its looper is idled.
        new WorkRunnable((Callable<Object>) () -> "done", consumer, handler, 3).run();
        // A Callable that throws is expected to deliver null to the consumer rather than let the
        // exception out of run().
        new WorkRunnable((Callable<Object>) () -> { throw new IOException(); }, consumer, handler, 3).run();
        shadowOf(thread.getLooper()).idle();
        assertEquals(List.of("done@worker", "null@worker"), got);
    }

    @Test
    public void syncTaskProcessedUnderLockThenReplied() {
        List<Object> log = new ArrayList<>();
        ReplyCallback reply = result -> log.add("reply " + Thread.holdsLock(SyncCoordinator.lock));
        SyncTask task = coordinator -> log.add(Thread.holdsLock(SyncCoordinator.lock));
        // The task must run while SyncCoordinator.lock is held, and the reply must come after the
        // lock is released.
        new WorkRunnable(task, reply, new SyncCoordinator(), 4).run();
        assertEquals(List.of(true, "reply false"), log);
        SyncTask failing = coordinator -> { throw new IllegalStateException(); };
        // A failing task lets its exception out of run() and the reply is never sent, so the log
        // keeps its two entries.
        assertThrows(IllegalStateException.class, () -> new WorkRunnable(failing, reply, new SyncCoordinator(), 4).run());
        assertEquals(2, log.size());
    }
}
