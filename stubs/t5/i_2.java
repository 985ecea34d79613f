// Stand-in for Kotlin's collectionSizeOrDefault(10).
package t5;

import java.util.Collection;

public final class i_2 {
    public static int e0(Iterable elements) {
        return elements instanceof Collection ? ((Collection) elements).size() : 10;
    }
}
