// Stand-in for media3's small runnable: selector 26 passes a broadcast's context on to the receiver's owner (a T0.q_2).
package B;

import android.content.Context;

import app.chathead.EventReceiver;
import T0.q_2;

public final class j_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final int selector;

    public j_2(Object a, Object b, int selector) {
        this.a = a;
        this.b = b;
        this.selector = selector;
    }

    @Override
    public void run() {
        ((q_2) ((EventReceiver) a).owner).b.accept((Context) b);
    }
}
