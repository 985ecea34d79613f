// Stand-in for Kotlin's error()/check() failures.
package errors;

public final class Failures {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
