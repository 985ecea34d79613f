// Stand-in for datatransport's batched log request: the log requests sent in one upload.
package p1;

import java.util.List;

public final class i_2 {
    public final List<Object> requests;

    public i_2(List<Object> requests) {
        this.requests = requests;
    }
}
