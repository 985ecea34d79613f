// Stand-in for Kotlin's asSequence over an Iterable.
package j6;

import java.util.Iterator;

public final class g_2 implements Iterable {
    public final int kind;
    public final Iterable source;

    public g_2(int kind, Iterable source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
