// Stand-in for Kotlin's MapBuilder backing a SetBuilder: keys in insertion order, read-only once built.
package u5;

import java.util.LinkedHashMap;

public final class c_2 {
    public final LinkedHashMap map = new LinkedHashMap();
    public int q_3;
    public boolean u;

    /** checkIsMutable. */
    public void b() {
        if (u) {
            throw new UnsupportedOperationException();
        }
    }
}
