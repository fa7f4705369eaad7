// Stand-in for media3's player: one boolean setting (a0) and the events sent to its listeners (n).
package X0;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class H_2 {
    public boolean a0;
    public final Events n = new Events();

    public static final class Events {
        public final List<Pair<Integer, s_2>> sent = new ArrayList<>();

        public void e(int flag, s_2 event) {
            sent.add(Pair.create(flag, event));
        }
    }
}
