// Stand-in for datatransport's WorkInitializer: the event store (k) and the work scheduler (l).
package j4;

public final class b0_2 {
    public final x1.f_2 k;
    public final q1.q_2 l;

    public b0_2(x1.f_2 k, q1.q_2 l) {
        this.k = k;
        this.l = l;
    }
}
