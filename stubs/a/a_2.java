// Stand-in for Kotlin's closeFinally (io.CloseableKt).
package a;

import java.io.Closeable;
import java.io.IOException;

public final class a_2 {
    /** Closes the resource; a close failure is added to cause when there is one, else thrown. */
    public static void g(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
