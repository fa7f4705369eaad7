// Stand-in for a transport backend (Google's event transport): only its type is used here.
package backends;

public interface Backend {
}
