// Stand-in for a library's view holder: d is the adapter it belongs to.
package G;

public final class l0_2 {
    public final Object d;

    public l0_2(Object d) {
        this.d = d;
    }
}
