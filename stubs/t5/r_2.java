// Stand-in for Kotlin's mapOf(vararg pairs), keeping insertion order.
package t5;

import java.util.LinkedHashMap;
import java.util.Map;

import s5.c_2;

public final class r_2 {
    public static Map I(c_2... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (c_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }
}
