// Stand-in for Kotlin's Result, whose box and exceptionOrNull have no names Java can call: a value or a Result.Failure.
package s5;

import kotlin.Result;

public final class e_2 {
    public final Object a;

    public e_2(Object value) {
        this.a = value;
    }

    /** exceptionOrNull: the wrapped Throwable when the value is a failure, else null. */
    public static Throwable a(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }
}
