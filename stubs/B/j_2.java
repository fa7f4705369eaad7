// Stand-in for media3's small runnable: selector 26 passes a broadcast's context on to the receiver's owner (a T0.q_2).
package B;

import android.content.Context;

import app.chathead.EventReceiver;
import T0.q_2;

public final class j_2 implements Runnable {
    public final Object receiver;
    public final Object context;
    public final int selector;

    public j_2(Object receiver, Object context, int selector) {
        this.receiver = receiver;
        this.context = context;
        this.selector = selector;
    }

    @Override
    public void run() {
        ((q_2) ((EventReceiver) receiver).owner).b.accept((Context) context);
    }
}
