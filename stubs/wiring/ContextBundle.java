// Stand-in for datatransport's CreationContext: the application context with its wall and monotonic clocks.
package wiring;

import android.content.Context;

public final class ContextBundle {
    public final Context context;
    public final shared.CaseAction wallClock;
    public final general.CaseHandler monotonicClock;
    public final int kind;

    public ContextBundle(Context context, shared.CaseAction wallClock, general.CaseHandler monotonicClock, int kind) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
        this.kind = kind;
    }
}
