// Stand-in for media3's network type watcher: the executor broadcasts are handled on, and the handling.
package T0;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class q_2 {
    public final Executor a;
    public final Consumer<Context> b;

    public q_2(Executor a, Consumer<Context> b) {
        this.a = a;
        this.b = b;
    }
}
