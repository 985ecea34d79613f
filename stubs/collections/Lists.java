// Stand-in for Kotlin's EmptyList.
package collections;

import java.util.Collections;
import java.util.List;

public final class Lists {
    public static final List EMPTY = Collections.emptyList();
}
