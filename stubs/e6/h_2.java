// Stand-in for Kotlin's Intrinsics (areEqual) under the minified name that the premium check calls; handed on to kotlin-stdlib.
package e6;

import kotlin.jvm.internal.Intrinsics;

public final class h_2 {
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
