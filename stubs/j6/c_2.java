// Stand-in for Kotlin's FilteringSequence.
package j6;

import java.util.Iterator;
import java.util.function.Predicate;

public final class c_2 implements Iterable {
    public final Iterable sequence;
    public final Predicate predicate;

    public c_2(Iterable sequence, Predicate predicate) {
        this.sequence = sequence;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return new b_2(this);
    }
}
