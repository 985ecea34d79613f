// Stand-in for Kotlin's listOf(vararg).
package t5;

import java.util.Arrays;
import java.util.List;

public final class h_2 {
    public static List d0(Object[] elements) {
        return Arrays.asList(elements);
    }
}
