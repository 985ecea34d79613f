// Stand-in for Google Play services' Continuation: maps a finished task to a result or a new task.
package com.google.android.gms.tasks;

public interface Continuation {
    Object then(Task task);
}
