// Stand-in for Google Play services' TaskCompletionSource: completes its task with a result or a failure.
package com.google.android.gms.tasks;

public final class TaskCompletionSource {
    public final Task task = new Task();

    // Fails the task; a null exception fails it without one.
    public void setException(Exception exception) {
        task.exception = exception;
        task.successful = false;
        task.complete = true;
    }

    // Completes the task with a result.
    public void setResult(Object result) {
        task.result = result;
        task.successful = true;
        task.complete = true;
    }

    // Completes the task with a result unless it is already complete.
    public boolean trySetResult(Object result) {
        if (task.complete) {
            return false;
        }
        setResult(result);
        return true;
    }
}
