// Stand-in for a list adapter: o records that an item changed, with its payload.
package h2;

import java.util.HashMap;
import java.util.Map;

public final class d_2 {
    public final Map<Integer, Object> changed = new HashMap<>();

    public void o(int position, Object payload) {
        changed.put(position, payload);
    }
}
