// Stand-in for media3's listener event (androidx.media3): what is done to each listener.
package T0;

public interface k_2 {
    void a(Object listener);
}
