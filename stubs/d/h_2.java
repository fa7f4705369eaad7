// Stand-in for androidx.activity's ActivityResultRegistry: keys by request code, launched keys,
// callbacks by key, and results kept until a callback comes.
package d;

import android.content.Intent;

import M.k0;
import f.c_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class h_2 {
    public final Map<Integer, String> a = new HashMap<>();
    public final Set<String> d = new HashSet<>();
    public final Map<String, c_2> e = new HashMap<>();
    public final Map<String, Object> f = new HashMap<>();
    public final Map<String, Object> g = new HashMap<>();

    // A raw result for a request code: to the callback if its key was launched, else kept.
    public boolean a(int code, int resultCode, Intent data) {
        String key = a.get(code);
        if (key == null) {
            return false;
        }
        k0 result = new k0(resultCode, data);
        c_2 entry = e.get(key);
        if (entry != null && d.remove(key)) {
            entry.a.a(result);
        } else {
            g.remove(key);
            f.put(key, result);
        }
        return true;
    }
}
