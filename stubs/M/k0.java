// Stand-in for androidx.activity's ActivityResult: a result code and its data.
package M;

public final class k0 {
    public final int a;
    public final Object b;

    public k0(int a, Object b) {
        this.a = a;
        this.b = b;
    }
}
