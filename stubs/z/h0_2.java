// Stand-in for a library's wrapped result.
package z;

public final class h0_2 {
    public final Object a;

    public h0_2(Object a) {
        this.a = a;
    }
}
