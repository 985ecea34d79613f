// Stand-in for Google Play services' Task: once complete, a result or a failure (whose exception may be absent, as when canceled).
package x2;

public final class h_2 {
    boolean complete;
    boolean successful;
    Object result;
    Exception exception;

    // Whether the task completed with a result.
    public boolean e() {
        return successful;
    }

    // The result; null unless the task succeeded.
    public Object c() {
        return result;
    }

    // The failure's exception, or null.
    public Exception b() {
        return exception;
    }
}
