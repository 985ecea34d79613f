// Stand-in for Google Play services' Continuation: maps a finished task to a result or a new task.
package x2;

public interface a_2 {
    Object j(h_2 task);
}
