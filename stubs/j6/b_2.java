// Stand-in for the iterator of Kotlin's FilteringSequence.
package j6;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class b_2 implements Iterator {
    public final Iterator source;
    public final c_2 sequence;
    public Object nextItem;
    public boolean ready;

    public b_2(c_2 sequence) {
        this.sequence = sequence;
        this.source = sequence.sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        while (!ready && source.hasNext()) {
            Object item = source.next();
            if (sequence.predicate.test(item)) {
                nextItem = item;
                ready = true;
            }
        }
        return ready;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return nextItem;
    }
}
