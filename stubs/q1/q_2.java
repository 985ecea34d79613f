// Stand-in for datatransport's WorkScheduler: schedules an upload attempt for a transport context.
package q1;

public interface q_2 {
    void h(i_2 transportContext, int attemptNumber, boolean force);
}
