// Stand-in for the AmneziaWG backend's per-peer traffic statistics (a received, b sent bytes).
package u6;

public final class c_2 {
    public final long a;
    public final long b;

    public c_2(long received, long sent) {
        this.a = received;
        this.b = sent;
    }
}
