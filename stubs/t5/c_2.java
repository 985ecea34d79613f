// Stand-in for Kotlin's AbstractList, whose size is b().
package t5;

import java.util.AbstractList;

public abstract class c_2 extends AbstractList {
    public abstract int b();

    @Override
    public final int size() {
        return b();
    }
}
