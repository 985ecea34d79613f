// Stand-in for Kotlin's array helpers (setOf, asList, joinToString over bytes).
package t5;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class f_2 {
    public static Set O(Object[] elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }

    public static List N(Object[] elements) {
        return Arrays.asList(elements);
    }

    /** Joins the bytes, each turned into text by transform, with the separator. */
    public static String M(byte[] bytes, String separator, Function transform, int mask) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < bytes.length; index++) {
            if (index > 0) {
                builder.append(separator);
            }
            builder.append((CharSequence) transform.apply(bytes[index]));
        }
        return builder.toString();
    }
}
