/*
 * Builds ChatHeadTask objects from hand-made collaborators, calls run() on the test thread and
 * then checks what those collaborators recorded. The tests pair each argument list with its own
 * int (2, 3, 4 or 5 second, or 6 last). No looper or background thread is involved, so every
 * effect can be checked right after run() returns.
 */
package app.chathead;

import static org.junit.Assert.*;

import G.l0_2;
import M.k0;
import M.p_2;
import T0.k_2;
import T0.m_2;
import android.content.Intent;
import android.content.IntentSender;
import d.h_2;
import f.c_2;
import h2.d_2;
import java.util.*;
import java.util.concurrent.CopyOnWriteArraySet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import w.f_2;
import z.h0_2;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadTaskTest {
    @Test
    public void eventReachesLiveListenersOnly() {
        m_2 live = new m_2("live");
        // The second listener gets d set to true before either run, and the assertions below
        // expect it never to be reached.
        m_2 released = new m_2("gone");
        released.d = true;
        List<Object> reached = new ArrayList<>();
        k_2 event = reached::add;
        CopyOnWriteArraySet<m_2> set = new CopyOnWriteArraySet<>(List.of(live, released));
        new ChatHeadTask(5, 2, set, event).run();
        // A negative first argument still reaches the live listener, so "live" is expected twice,
        // yet b is expected to print only {5} from the first run.
        new ChatHeadTask(-1, 2, set, event).run();
        assertEquals(List.of("live", "live"), reached);
        assertTrue(live.c && !released.c);
        assertEquals("{5}", live.b.toString());
    }

    @Test
    public void resultGoesToLaunchedCallbackOnceElseIsKept() {
        h_2 registry = new h_2();
        List<Object> got = new ArrayList<>();
        registry.a.put(1, "pick");
        registry.e.put("pick", new c_2(got::add));
        // Only "pick" has a callback and is added to d; "later" has no callback, only an old entry
        // in g.
        registry.d.add("pick");
        registry.a.put(2, "later");
        registry.g.put("later", "old");
        new ChatHeadTask(1, 3, registry, new k0(-1, "photo")).run();
        // A second result for request 1 must not reach the callback again, so the expected list
        // keeps only "photo".
        new ChatHeadTask(1, 3, registry, new k0(-1, "again")).run();
        // Request 2 has no callback, so its result is expected in f under "later", and the old
        // entry in g must be gone afterwards.
        new ChatHeadTask(2, 3, registry, new k0(-1, "file")).run();
        assertEquals(List.of("photo"), got);
        assertEquals(Map.of("later", "file"), registry.f);
        assertTrue(registry.g.isEmpty());
    }

    @Test
    public void failedLaunchReportedWithCodeZero() {
        h_2 registry = new h_2();
        registry.a.put(3, "send");
        IntentSender.SendIntentException e = new IntentSender.SendIntentException("gone");
        // The exception is passed where a result would go; the stored result must have code 0 and
        // an Intent that carries the same exception object.
        new ChatHeadTask(3, 4, registry, e).run();
        k0 result = (k0) registry.f.get("send");
        Intent data = (Intent) result.b;
        assertEquals(0, result.a);
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", data.getAction());
        assertSame(e, data.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"));
    }

    @Test
    public void payloadsForwardedWithIndex() {
        d_2 adapter = new d_2();
        // The adapter is expected to record the payload "p" under 4, the first argument.
        new ChatHeadTask(4, 5, new l0_2(adapter), "p").run();
        assertEquals(Map.of(4, "p"), adapter.changed);
        p_2 key = new p_2();
        // Here the int comes last, and 6 is the key under which "r" is expected in key.values.
        new ChatHeadTask(key, new f_2(), new h0_2("r"), 6).run();
        assertEquals(Map.of(6, "r"), key.values);
    }
}
