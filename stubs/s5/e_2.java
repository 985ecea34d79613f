// Stand-in for Kotlin's Result: a value or an s5.d_2 failure.
package s5;

public final class e_2 {
    public final Object a;

    public e_2(Object value) {
        this.a = value;
    }

    /** exceptionOrNull: the wrapped Throwable when the value is a failure, else null. */
    public static Throwable a(Object value) {
        return value instanceof d_2 ? ((d_2) value).a : null;
    }
}
