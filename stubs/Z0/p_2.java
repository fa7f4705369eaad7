// Stand-in for media3's player component wrapper: b is the component.
package Z0;

import X0.C_2;

public final class p_2 {
    public final C_2 b;

    public p_2(C_2 b) {
        this.b = b;
    }
}
