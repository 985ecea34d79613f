// Stand-in for Kotlin's EmptySet.
package t5;

import java.util.Collections;
import java.util.Set;

public final class q_2 {
    public static final Set i = Collections.emptySet();
}
