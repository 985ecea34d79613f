// Stand-in for datatransport's client health metrics task holder: the event store (i) it clears after an upload.
package w1;

public final class i_2 {
    public final x1.f_2 i;

    public i_2(x1.f_2 i) {
        this.i = i;
    }
}
