// Stand-in for Google Play services' TaskCompletionSource: completes its task with a result or a failure.
package x2;

public final class i_2 {
    public final h_2 task = new h_2();

    // Fails the task; a null exception fails it without one.
    public void a(Exception exception) {
        task.exception = exception;
        task.successful = false;
        task.complete = true;
    }

    // Completes the task with a result.
    public void b(Object result) {
        task.result = result;
        task.successful = true;
        task.complete = true;
    }

    // Completes the task with a result unless it is already complete.
    public boolean d(Object result) {
        if (task.complete) {
            return false;
        }
        b(result);
        return true;
    }
}
