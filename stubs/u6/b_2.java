// Stand-in for the AmneziaWG backend (GoBackend): parses a WireGuard-style config, brings its VPN service up or down, counts traffic.
package u6;

import android.content.Context;
import android.content.Intent;

import org.amnezia.awg.backend.GoBackend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class b_2 {
    private final Context context;
    private volatile GoBackend.VpnService service;

    public b_2(Context context) {
        this.context = context;
    }

    /** Received and sent bytes of each peer of the running tunnel; empty while it is down. */
    public d_2 a(Object tunnel) {
        d_2 statistics = new d_2();
        GoBackend.VpnService running = service;
        if (running != null) {
            for (GoBackend.VpnService.Peer peer : running.peers) {
                statistics.a.put(peer.publicKey, new c_2(peer.received.get(), peer.sent.get()));
            }
        }
        return statistics;
    }

    /** Brings the tunnel up with the config text, or down; the tunnel hears of each change. A bad config is refused. */
    public synchronized void b(Object tunnel, e_2 state, String config) throws Exception {
        boolean up = service != null;
        if (state == e_2.TOGGLE) state = up ? e_2.DOWN : e_2.UP;
        if ((state == e_2.UP) == up) return;
        if (state == e_2.UP) {
            List<Map<String, String>> sections = parse(config);
            context.startService(new Intent(context, GoBackend.VpnService.class));
            GoBackend.VpnService started = GoBackend.VpnService.created.get(5, TimeUnit.SECONDS);
            try {
                started.up(sections);
            } catch (Exception e) {
                started.down();
                started.stopSelf();
                throw e;
            }
            started.onRevoked = () -> {
                try {
                    b(tunnel, e_2.DOWN, null);
                } catch (Exception ignored) {
                }
            };
            service = started;
        } else {
            service.down();
            service.stopSelf();
            service = null;
        }
        app.vpn.TunnelUtils.handleTunnelState(state);
    }

    /** The interface section first, then the peers; keys in lower case. */
    private static List<Map<String, String>> parse(String config) {
        List<Map<String, String>> sections = new ArrayList<>();
        for (String raw : config.split("\r?\n")) {
            String line = raw.replaceAll("#.*", "").strip();
            if (line.isEmpty()) continue;
            int equals = line.indexOf('=');
            if (line.equalsIgnoreCase("[Interface]") || line.equalsIgnoreCase("[Peer]")) {
                if (line.equalsIgnoreCase("[Interface]") != sections.isEmpty()) {
                    throw new IllegalArgumentException("Config needs one [Interface] before its peers");
                }
                sections.add(new HashMap<>());
            } else if (equals < 0 || sections.isEmpty()) {
                throw new IllegalArgumentException("Bad config line: " + line);
            } else {
                sections.get(sections.size() - 1).put(line.substring(0, equals).strip().toLowerCase(Locale.ROOT), line.substring(equals + 1).strip());
            }
        }
        if (sections.isEmpty()) throw new IllegalArgumentException("Config has no [Interface]");
        for (int i = 0; i < sections.size(); i++) {
            String key = sections.get(i).get(i == 0 ? "privatekey" : "publickey");
            if (key == null || Base64.getDecoder().decode(key).length != 32) {
                throw new IllegalArgumentException(i == 0 ? "Bad PrivateKey" : "Bad PublicKey");
            }
        }
        return sections;
    }
}
