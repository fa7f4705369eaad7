// Stand-in for media3's audio attributes: only passed along.
package Q0;

public final class d_2 {
}
