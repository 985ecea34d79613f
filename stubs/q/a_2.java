// Stand-in for datatransport's transport logger.
package q;

import android.util.Log;

public final class a_2 {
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
