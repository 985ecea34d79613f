// Stand-in for the AmneziaWG backend's tunnel statistics: peer public key to its traffic.
package u6;

import java.util.LinkedHashMap;
import java.util.Map;

public final class d_2 {
    public final Map<String, c_2> a = new LinkedHashMap<>();
}
