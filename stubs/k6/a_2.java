// Stand-in for Kotlin's Charsets under the minified name that the premium check reads; handed on to kotlin-stdlib.
package k6;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
}
