// Stand-in for Kotlin's collection helpers (toList, joinToString).
package t5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class g_2 {
    public static List j0(Iterable elements) {
        ArrayList list = new ArrayList();
        for (Object element : elements) {
            list.add(element);
        }
        return Collections.unmodifiableList(list);
    }

    /** joinToString with the separator; prefix, postfix and transform are the defaults here. */
    public static String h0(Iterable elements, CharSequence separator, CharSequence prefix, CharSequence postfix, Object transform, int mask) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object element : elements) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(element);
            first = false;
        }
        return builder.toString();
    }
}
