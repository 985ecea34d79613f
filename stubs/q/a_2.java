// Stand-in for small Kotlin and datatransport helpers: listOf(one) and the transport logger.
package q;

import android.util.Log;

import java.util.Collections;
import java.util.List;

public final class a_2 {
    public static List I(Object element) {
        return Collections.singletonList(element);
    }

    /** The log tag used for a component. */
    public static String G(String tag) {
        return tag;
    }

    public static void t(String tag, String format, Object argument) {
        Log.d(G(tag), String.format(format, argument));
    }

    public static void x(String tag, String message, Throwable error) {
        Log.e(G(tag), message, error);
    }
}
