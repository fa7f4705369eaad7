// Stand-in for media3's listener holder: the listener, the event flags it saw, whether an event reached it, and whether it is released.
package T0;

import java.util.BitSet;

public final class m_2 {
    public final Object a;
    public final Flags b = new Flags();
    public boolean c;
    public boolean d;

    public m_2(Object listener) {
        this.a = listener;
    }

    public static final class Flags extends BitSet {
        public void a(int flag) {
            set(flag);
        }
    }
}
