// Stand-in for Firebase's JSON data encoder configuration: object encoders (a), value encoders (b), fallback (c), ignore nulls (d).
package y3;

import java.util.Map;
import java.util.function.Function;

public final class d_2 {
    // Per class: turns an object into a Map, List or plain value to write.
    public final Map<Class<?>, Function<Object, Object>> a;
    // Per class: turns an object into a string value.
    public final Map<Class<?>, Function<Object, String>> b;
    // Used for classes with no encoder; null means such a value fails to encode.
    public final Function<Object, Object> c;
    // Whether map entries with null values are left out.
    public final boolean d;

    public d_2(Map<Class<?>, Function<Object, Object>> a, Map<Class<?>, Function<Object, String>> b, Function<Object, Object> c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
