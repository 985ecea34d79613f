// Stand-in for Kotlin's Result.Failure: wraps the Throwable of a failed runCatching.
package s5;

public final class d_2 {
    public final Throwable a;

    public d_2(Throwable exception) {
        this.a = exception;
    }
}
