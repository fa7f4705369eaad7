// Stand-in for a library's receiver of an indexed value: keeps the latest value at each index.
package M;

import java.util.HashMap;
import java.util.Map;

public final class p_2 {
    public final Map<Integer, Object> values = new HashMap<>();

    public void d(Object value, int index) {
        values.put(index, value);
    }
}
