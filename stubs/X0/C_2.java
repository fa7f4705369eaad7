// Stand-in for media3's player component: X is the player it drives.
package X0;

public final class C_2 {
    public final H_2 X;

    public C_2(H_2 X) {
        this.X = X;
    }
}
