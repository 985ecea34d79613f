// Stand-in for the AmneziaWG backend's tunnel statistics: peer public key to its received and sent bytes.
package org.amnezia.awg.backend;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Statistics {
    public final Map<String, PeerStats> stats = new LinkedHashMap<>();

    public static final class PeerStats {
        public final long rxBytes;
        public final long txBytes;

        public PeerStats(long rxBytes, long txBytes) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
        }
    }
}
