// Stand-in for Kotlin's string functions under the minified names that the premium check calls; handed on to kotlin-stdlib.
package k6;

import kotlin.text.StringsKt;

public final class j_2 {
    /** trimEnd(ch). */
    public static String o0(String text, char trailing) {
        return StringsKt.trimEnd(text, trailing);
    }

    /** contains(other, ignoreCase). */
    public static boolean d0(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }
}
