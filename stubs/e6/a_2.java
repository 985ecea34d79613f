// Stand-in for Kotlin's iterator marker type.
package e6;

import java.util.Iterator;

public interface a_2 extends Iterator {
}
