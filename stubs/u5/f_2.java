// Stand-in for Kotlin's SetBuilder (buildSet).
package u5;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class f_2 extends AbstractSet {
    public static final Set j = Collections.emptySet();
    public final c_2 i = new c_2();

    @Override
    public boolean add(Object element) {
        i.b();
        if (i.map.put(element, Boolean.TRUE) != null) {
            return false;
        }
        i.q_3++;
        return true;
    }

    @Override
    public Iterator iterator() {
        return Collections.unmodifiableSet(i.map.keySet()).iterator();
    }

    @Override
    public int size() {
        return i.q_3;
    }
}
