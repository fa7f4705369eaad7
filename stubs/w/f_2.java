// Stand-in for a library's result helper: b unwraps a z.h0_2.
package w;

import z.h0_2;

public final class f_2 {
    public static Object b(h0_2 result) {
        return result.a;
    }
}
