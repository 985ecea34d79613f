// Stand-in for datatransport's merged store queries; kind 8 lists the transport contexts that have pending events.
package t3;

import java.util.ArrayList;

public final class j_2 {
    public final int kind;

    public j_2(int kind) {
        this.kind = kind;
    }

    public Object a(x1.f_2 store) {
        return new ArrayList<>(store.activeContexts);
    }
}
