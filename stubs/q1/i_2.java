// Stand-in for datatransport's TransportContext: the backend events are sent to.
package q1;

public final class i_2 {
    public final String backendName;

    public i_2(String backendName) {
        this.backendName = backendName;
    }
}
