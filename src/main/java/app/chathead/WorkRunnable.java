/*
 * Runs one of five unrelated jobs, chosen by the kind fixed at construction, with the three Object
 * fields cast to different types in each branch. Kind 0 advances a chat-head fling by one frame
 * and reposts itself on the service's handler until the head is dismissed or snapped to an edge;
 * position and velocity live on the service between frames. Kind 1 hands a transport event to a
 * named backend and schedules it through the scheduler's guard, and kind 2 answers a
 * secure-storage method-channel call. Kind 3 runs a Callable and posts its result to a Handler,
 * and any other kind processes a sync task under the coordinator's lock and then replies success.
 */
package app.chathead;

import android.os.Handler;
import android.util.Pair;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import backends.Backend;
import callbacks.ResultConsumer;
import channel.ChannelHandler;
import com.it_nomads.fluttersecurestorage.ciphers.e_2;
import com.obvivia.obvivia_app.ChatHeadService;
import dispatch.ResultDelivery;
import guard.ExecutionGuard;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import persistence.EventStore;
import remote.RemoteBackend;
import reply.ReplyCallback;
import scheduling.EventScheduler;
import securestorage.SecureStoragePlugin;
import storage.SecureStore;
import sync.SyncCoordinator;
import sync.SyncTask;
import tasks.ScheduledTask;
import transport.TransportEvent;
import transport.TransportTarget;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public final class WorkRunnable implements Runnable {

    /**
     * Chooses the branch in run; every value other than 0 to 3, negatives included, falls to the
     * sync branch.
     */
    public final int kind;
    /**
     * By kind, target is the view, transport event, storage plugin, Handler or sync coordinator;
     * payload is the service, scheduler, method call, Callable or sync task; extra is the layout
     * params, transport target, channel result, result consumer or reply callback.
     */
    public Object target;
    public Object payload;
    public Object extra;

    /**
     * Leaves all three object fields null with kind 3, so target, payload and extra must be
     * assigned before run is called.
     */
    public WorkRunnable() {
        this.kind = 3;
    }

    public WorkRunnable(Object target, Object payload, ChannelHandler extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Unlike the overload above, this one takes payload first and target third, so the argument
     * order decides which field gets which object.
     */
    public WorkRunnable(Object payload, Object extra, Object target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
        this.target = target;
    }

    @Override public final void run() {
        switch (kind) {
        case 0: {
            // One fling frame: apply friction, move, bounce off the screen edges.
            View chatView = (View) target;
            ChatHeadService service = (ChatHeadService) payload;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) extra;
            // Friction: each frame keeps 90% of the velocity, so 1000 px/s becomes 900 px/s.
            service.velocityX *= 0.9f;
            service.velocityY *= 0.9f;
            // Velocity is per second and 0.016 s matches the 16 ms repost delay; at 900 px/s the
            // head moves 14.4 px this frame.
            service.positionX += service.velocityX * 0.016f;
            service.positionY += service.velocityY * 0.016f;
            Pair<Integer, Integer> screen = service.getScreenSize();
            // Largest x that keeps the window on screen, clamped to 0 when the window is wider
            // than the screen; a 1080 px screen and a 150 px window give 930.
            int maxX = Math.max(0, screen.first - params.width);
            int maxY = Math.max(0, screen.second - params.height);
            if (service.positionX < 0.0f) {
                service.positionX = 0.0f;
                // Hitting an edge pins the position there and reverses the velocity at half
                // strength, so -600 px/s becomes 300 px/s.
                service.velocityX = -service.velocityX * 0.5f;
            } else if (service.positionX > maxX) {
                service.positionX = maxX;
                service.velocityX = -service.velocityX * 0.5f;
            }
            if (service.positionY < 0.0f) {
                service.positionY = 0.0f;
                service.velocityY = -service.velocityY * 0.5f;
            } else if (service.positionY > maxY) {
                service.positionY = maxY;
                service.velocityY = -service.velocityY * 0.5f;
            }
            // The cast truncates toward zero, so 14.4 becomes 14, while the float position on the
            // service keeps the fraction for the next frame.
            params.x = (int) service.positionX;
            params.y = (int) service.positionY;
            service.updateLayout(chatView, params);
            // Highlights the close target while the head is over it and clears the highlight
            // otherwise, on every frame.
            service.setCloseTargetActive(service.isOverCloseTarget(params));
            boolean overCloseTarget = service.isOverCloseTarget(params);
            // The fling stops either by dismissal, when the head is over the close target or
            // isFlingingToClose agrees, or by snapping to an edge once speed falls under 40 dp/s.
            // Otherwise the next frame is reposted.
            if (!overCloseTarget && !service.isFlingingToClose(params, service.velocityX, service.velocityY)) {
                // Combines both axes into one speed; velocities of 30 and 40 px/s give 50 px/s.
                float speed =
                        (float)Math.hypot(service.velocityX, service.velocityY);
                if (speed < service.dp(40)) {
                    service.cancelFling();
                    service.removeCloseTarget();
                    service.snapToEdge(chatView, params);
                    return;
                }
                // Reposts this same instance, so the next frame reuses the same view, service and
                // params.
                service.handler.postDelayed(this, 16L);
            } else {
                service.cancelFling();
                // The chat id is recorded for consumeDismiss before the head is removed.
                ChatHeadService.pendingDismissId = service.chatId;
                service.removeChatHead();
            }
            return;
        }
        case 1: {
            EventScheduler scheduler = (EventScheduler) payload;
            TransportTarget transportTarget = (TransportTarget) extra;
            String backendName = transportTarget.backendName;
            TransportEvent event = (TransportEvent) this.target;
            Logger logger = EventScheduler.logger;
            try {
                // Backends are looked up by the target's name; a missing one is only logged, and
                // the event is not scheduled.
                Backend resolved =
                        scheduler.backendRegistry.get(backendName);
                if (resolved != null) {
                    // The resolved backend is cast to RemoteBackend to decorate the event, and the
                    // decorated event, not the original, is scheduled; a backend of another type
                    // throws ClassCastException, which the catch below logs.
                    TransportEvent encoded = ((RemoteBackend) resolved).decorate(event);
                    ExecutionGuard guard = scheduler.guard;
                    ScheduledTask runnable =
                            new ScheduledTask(scheduler, transportTarget, encoded, 19);
                    ((EventStore) guard).runGuarded(runnable);
                } else {
                    String msg = "Transport backend '" + backendName + "' is not registered";
                    logger.warning(msg);
                    new IllegalArgumentException(msg);
                }
            } catch (Exception e2) {
                // Any failure while resolving, decorating or scheduling is logged as a warning and
                // not rethrown, so the calling thread carries on.
                logger.warning("Error scheduling event " + e2.getMessage());
            }
             return;
        }
        case 2: {
            SecureStoragePlugin plugin = (SecureStoragePlugin) this.target;
            MethodCall call = (MethodCall) payload;
            MethodChannel.Result result = (MethodChannel.Result) extra;
        boolean errors = false;
        boolean deleteAll = false;
        try {
            SecureStore storage = plugin.storage;
            // Options sent with each call are applied to the shared store before the method runs,
            // so every call works under its own options.
            storage.options = (Map) ((Map) call.arguments).get("options");
            storage.applyOptions();
            Map<String, ?> options = ((Map<String, ?>) storage.options);
            // Only the exact string "true" turns resetOnError on; it decides below whether a
            // failure wipes the store instead of being reported.
            errors = options.containsKey("resetOnError") && options.get("resetOnError").equals("true");

            switch (call.method) {
                case "delete":
                    String key = SecureStoragePlugin.getKeyFromCall(plugin, call);
                    SecureStore deleteStorage = plugin.storage;
                    // Each branch calls ensureInitialized before it touches the preferences.
                    deleteStorage.ensureInitialized();
                    android.content.SharedPreferences.Editor editor = deleteStorage.preferences.edit();
                    editor.remove(key);
                    // SharedPreferences.apply writes to disk asynchronously, so success is sent
                    // before the removal is persisted.
                    editor.apply();
                    result.success(null);
                    break;
                case "containsKey":
                    String key2 = SecureStoragePlugin.getKeyFromCall(plugin, call);
                    SecureStore lookupStorage = plugin.storage;
                    lookupStorage.ensureInitialized();
                    boolean contains = lookupStorage.preferences.contains(key2);
                    result.success(contains);
                    break;
                case "read":
                    String key3 = SecureStoragePlugin.getKeyFromCall(plugin, call);
                    SecureStore readStorage = plugin.storage;
                    readStorage.ensureInitialized();
                    if (readStorage.preferences.contains(key3)) {
                        SecureStore valueStorage = plugin.storage;
                        valueStorage.ensureInitialized();
                        String rawValue = valueStorage.preferences.getString(key3, null);

                        // With encrypted preferences the stored string is returned as is;
                        // otherwise it is passed through decodeValue first.
                        boolean encryptedPrefs = valueStorage.usesEncryptedPreferences();
                        Object value = rawValue;
                        if (!encryptedPrefs) {
                            value = valueStorage.decodeValue(rawValue);
                        }
                        result.success(value);
                    } else {
                        result.success(null);
                        break;
                    }
                    break;
                case "deleteAll":
                    SecureStore clearStorage = plugin.storage;
                    clearStorage.ensureInitialized();
                    android.content.SharedPreferences.Editor editor2 = clearStorage.preferences.edit();
                    editor2.clear();
                    // After the clear, a store without encrypted preferences writes the cipher
                    // factory's two names back under the algorithm keys, so those entries survive
                    // the wipe.
                    if (!clearStorage.usesEncryptedPreferences()) {
                        e_2 cipherStorage = (e_2) clearStorage.cipherFactory;
                        editor2.putString("FlutterSecureSAlgorithmKey", cipherStorage.c.name());
                        editor2.putString("FlutterSecureSAlgorithmStorage", cipherStorage.d.name());
                    }
                    editor2.apply();
                    result.success(null);
                    break;
                case "write":
                    String key4 = SecureStoragePlugin.getKeyFromCall(plugin, call);
                    String value = (String) ((Map) call.arguments).get("value");
                    // A missing or null value is answered with error code "null", and nothing is
                    // written.
                    if (value != null) {
                        plugin.storage.write(key4, value);
                        result.success(null);
                    } else {
                        result.error("null", null, null);
                    }
                    break;
                case "readAll":
                    SecureStore allStorage = plugin.storage;
                    result.success(allStorage.readAll());
                    break;
                default:
                    // Method names not matched above get notImplemented.
                    result.notImplemented();
            }
        } catch (Exception e) {
            // FileNotFoundException is reported with its message and never triggers the reset,
            // even when resetOnError is set.
            if (e instanceof FileNotFoundException) {
                Log.i("Creating sharedPrefs", e.getLocalizedMessage());
                result.error("Exception encountered", call.method, e.getLocalizedMessage());
                return;
            }
            // With resetOnError the wipe runs after the catch; without it, the full stack trace is
            // sent as the error details.
            if (errors) {
                deleteAll = true;
            } else {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                result.error("Exception encountered", call.method, sw.toString());
                return;
            }
        }
        // Repeats the deleteAll steps, then replies with a message string instead of null.
        if (deleteAll) {
            try {
                SecureStore resetStorage = plugin.storage;
                resetStorage.ensureInitialized();
                android.content.SharedPreferences.Editor editor = resetStorage.preferences.edit();
                editor.clear();
                if (!resetStorage.usesEncryptedPreferences()) {
                    e_2 ciphers = (e_2) resetStorage.cipherFactory;
                    editor.putString("FlutterSecureSAlgorithmKey", ciphers.c.name());
                    editor.putString("FlutterSecureSAlgorithmStorage", ciphers.d.name());
                }
                editor.apply();
                result.success("Data has been reset");
            } catch (Exception e) {
                // A failed reset is reported like other errors, with the stack trace as details.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                result.error("Exception encountered", call.method, sw.toString());
            }
        }
        return;
        }
        case 3: {
            Object result = null;
            try {
                // Any exception from the Callable is dropped and result stays null, so the
                // consumer cannot tell a failure from a null result.
                result = ((Callable) payload).call();
            } catch (Exception ignored) {}
            ResultConsumer resultArg = (ResultConsumer) extra;
            ((Handler) target).post(new ResultDelivery(resultArg, result, 16));
            return;
        }
        default: {
            // Processing is serialized on the coordinator's shared lock; the reply goes out after
            // the lock is released, and only if process returns without throwing.
            synchronized (SyncCoordinator.lock) {
                SyncCoordinator.process((SyncCoordinator) target, (SyncTask) payload);
            }
            ((ReplyCallback) extra).success(null);
             return;
        }
        }
    }
}
