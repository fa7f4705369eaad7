// Stand-in for media3's listener event: which event (kind) and its boolean value.
package X0;

public final class s_2 {
    public final int kind;
    public final boolean value;

    public s_2(int kind, boolean value) {
        this.kind = kind;
        this.value = value;
    }
}
