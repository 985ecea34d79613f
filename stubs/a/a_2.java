// Stand-in for Kotlin's closeFinally (io.CloseableKt) under the minified name that the premium check calls; handed on to kotlin-stdlib.
package a;

import java.io.Closeable;
import java.io.IOException;

import kotlin.io.CloseableKt;

public final class a_2 {
    public static void g(Closeable closeable, Throwable cause) throws IOException {
        CloseableKt.closeFinally(closeable, cause);
    }
}
