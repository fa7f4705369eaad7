// Stand-in for androidx.activity's registered callback entry: the callback a result goes to.
package f;

public final class c_2 {
    public final Callback a;

    public c_2(Callback a) {
        this.a = a;
    }

    public interface Callback {
        void a(Object result);
    }
}
