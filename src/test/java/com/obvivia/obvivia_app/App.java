/*
 * Wraps a Robolectric-built MainActivity and its Flutter engine's DartExecutor so tests can send
 * channel calls, read the calls the app made back to Dart, and move time forward. Robolectric only
 * records startService and stopService requests. For that reason construction, idle and each
 * waitUntil step end in runServices, which turns those requests into ServiceControllers kept in
 * services by class name. service() reads that map, so it returns null once a service has stopped,
 * and tests should go through call, idle or waitUntil rather than idling the looper directly.
 */
package com.obvivia.obvivia_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts MainActivity as Android would, plays Dart through the stand-in, and runs the services that the app starts. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final DartExecutor dart;
    /**
     * Keyed by service class name; a key is present only between a delivered start and the
     * matching stop or stopSelf.
     */
    final Map<String, ServiceController<?>> services = new HashMap<>();

    App(Intent intent) {
        // setup() drives the activity through create, start, resume and visible before the engine
        // is read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Services the activity started during setup are created here, so tests can read them
        // right after construction.
        runServices();
    }

    static App launch(String link) {
        Application app = RuntimeEnvironment.getApplication();
        // A null link gives a plain launch intent; otherwise an ACTION_VIEW with the parsed URI,
        // explicitly aimed at MainActivity.
        return new App(link == null ? new Intent(app, MainActivity.class)
                : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setClass(app, MainActivity.class));
    }

    DartExecutor.Reply call(String channel, String method, Object arguments) {
        // Callers pass only the channel suffix, such as chat_head; the shared prefix is added here
        // and in last().
        DartExecutor.Reply reply = dart.call("obvivia/" + channel, method, arguments);
        // The reply is returned only after the main looper and any services the call started have
        // run.
        idle();
        return reply;
    }

    /** The last call the app made to Dart on a channel, or null. */
    MethodCall last(String channel) {
        List<MethodCall> calls = dart.received("obvivia/" + channel);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Runs the main looper and delivers every service start and stop, as the system would. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** Lets the clock run on in steps of 100 ms, with time for background threads, until done holds (at most 10 s). */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // With 500 steps, done is polled at most 500 times: up to 10 s of real sleep (500 × 20 ms)
        // and 50 s of looper time (500 × 100 ms).
        for (int step = 0; step < 500 && !done.getAsBoolean(); step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
        }
    }

    void waitFor(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        // Measured on the looper clock, which waitUntil moves 100 ms per step, so waitFor(250)
        // returns after three steps, once uptime has passed the end.
        waitUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> service = services.get(type.getName());
        return service == null ? null : (T) service.get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean more = true;
        while (more) {
            more = false;
            // Starts are drained before stops, so a service started and stopped before the same
            // pass is created, given its command and then destroyed.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; more = true) {
                String name = intent.getComponent().getClassName();
                ServiceController service = services.get(name);
                if (service == null) {
                    try {
                        // The first start of a class builds and creates its controller; later
                        // starts reuse it and only deliver another onStartCommand, as the system
                        // does for a running service.
                        service = Robolectric.buildService((Class) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; more = true) {
                ServiceController service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            // Iterates over a copy because entries are removed while scanning; services that
            // called stopSelf are found through their shadow rather than a stopped-service intent.
            for (Map.Entry<String, ServiceController<?>> entry : new HashMap<>(services).entrySet()) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    services.remove(entry.getKey()).destroy();
                }
            }
            // Idling may start or stop more services; any start or stop drained in a pass sets
            // more, so the loop repeats until a whole pass drains none.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives the default ringtone a sound that plays, and the ringer a volume. */
    void allowRingtones() {
        // Registers the default ringtone URI as 60 s of media with no preparation delay, so a
        // ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a non-String key fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
