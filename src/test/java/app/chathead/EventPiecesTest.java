/*
 * Checks EventReceiver, DeferredTask and WindowFlags.createClassLoader one behaviour at a time
 * under Robolectric. One receiver test queues work on a list-backed executor and runs it by hand.
 * The other uses real sticky-broadcast delivery and idles the main looper to separate the replay
 * at registration from a fresh send. The DeferredTask tests run a task twice, or before and after
 * an event sink is attached, to see what gets forwarded.
 */
package app.chathead;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import T0.q_2;
import X0.C_2;
import X0.H_2;
import Z0.e_2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import dalvik.system.DelegateLastClassLoader;
import io.flutter.plugin.common.EventChannel;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void receiverRunsOnOwnersExecutor() {
        List<Runnable> queued = new ArrayList<>();
        List<Context> handled = new ArrayList<>();
        // The first lambda only records Runnables and the second records contexts, so nothing may
        // be handled until the recorded Runnable is run.
        new EventReceiver(new q_2(queued::add, handled::add), 1).onReceive(context, new Intent("x"));
        assertTrue(handled.isEmpty());
        queued.get(0).run();
        assertEquals(List.of(context), handled);
    }

    @Test
    public void receiverSkipsStickyReplay() {
        Intent plug = new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1);
        // The sticky broadcast is sent before registering, so registration replays it; the
        // receiver must ignore that replay and leave capabilities null.
        context.sendStickyBroadcast(plug);
        e_2 owner = new e_2(new Q0.d_2(), null);
        context.registerReceiver(new EventReceiver(owner, 2),
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG), Context.RECEIVER_EXPORTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(owner.capabilities);
        // A fresh, non-sticky send of the same intent is expected to set plugged on the owner.
        context.sendBroadcast(plug);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owner.capabilities.plugged);
    }

    @Test
    public void deferredPostsOnlyChangedValue() {
        H_2 player = new H_2();
        Z0.p_2 owner = new Z0.p_2(new C_2(player));
        new DeferredTask(owner, true, 1).run();
        // Running the same value twice must send exactly one message, whose first element is 23
        // and whose value is true, so a repeat of an unchanged value is dropped.
        new DeferredTask(owner, true, 1).run();
        assertTrue(player.a0);
        assertEquals(1, player.n.sent.size());
        assertEquals(23, (int) player.n.sent.get(0).first);
        assertTrue(player.n.sent.get(0).second.value);
    }

    @Test
    public void deferredSendsToAttachedSinkOnly() {
        w4.b_2 plugin = new w4.b_2();
        // This run happens while k0 is still unset; the sink attached afterwards must see only the
        // later false, so the earlier true is not held back for it.
        new DeferredTask(plugin, true, 2).run();
        List<Object> events = new ArrayList<>();
        plugin.k0 = new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void error(String code, String message, Object details) { events.add(code); }
        };
        new DeferredTask(plugin, false, 2).run();
        assertEquals(List.of(false), events);
    }

    @Test
    public void classLoaderKeepsParent() {
        // Lookups cannot run here: they need Android's boot class loader, which the JVM lacks.
        ClassLoader parent = getClass().getClassLoader();
        DelegateLastClassLoader loader = WindowFlags.createClassLoader("/data/app/plugin.apk", parent);
        // Only the parent hand-off is asserted.
        assertSame(parent, loader.getParent());
    }
}
