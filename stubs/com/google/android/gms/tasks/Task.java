// Stand-in for Google Play services' Task: once complete, a result or a failure (whose exception may be absent, as when canceled).
package com.google.android.gms.tasks;

public final class Task {
    boolean complete;
    boolean successful;
    Object result;
    Exception exception;

    // Whether the task completed with a result.
    public boolean isSuccessful() {
        return successful;
    }

    // The result; null unless the task succeeded.
    public Object getResult() {
        return result;
    }

    // The failure's exception, or null.
    public Exception getException() {
        return exception;
    }
}
