// Stand-in for the AmneziaWG Go backend: parses a WireGuard-style config and brings its VPN service up or down, counting traffic;
// the VPN service holds the TUN and carries each peer's packets, unencrypted, over UDP to its endpoint.
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike AmneziaWG's GoBackend, setState takes the config as text and returns nothing, the tunnel
 * argument is used only to bring the tunnel down on revocation, and each change is reported to
 * TunnelUtils rather than to the tunnel object.
 */
public final class GoBackend {
    private final Context context;
    private volatile VpnService service;

    public GoBackend(Context context) {
        this.context = context;
    }

    /** Received and sent bytes of each peer of the running tunnel; empty while it is down. */
    public Statistics getStatistics(Object tunnel) {
        // Stats come from whichever tunnel is running, since the tunnel argument is not looked at;
        // AmneziaWG returns empty stats for a tunnel that is not the current one.
        Statistics statistics = new Statistics();
        VpnService running = service;
        if (running != null) {
            for (VpnService.Peer peer : running.peers) {
                statistics.stats.put(peer.publicKey, new Statistics.PeerStats(peer.received.get(), peer.sent.get()));
            }
        }
        return statistics;
    }

    /** Brings the tunnel up with the config text, or down; the tunnel hears of each change. A bad config is refused. */
    public synchronized void setState(Object tunnel, Tunnel.State state, String config) throws Exception {
        boolean up = service != null;
        if (state == Tunnel.State.TOGGLE) state = up ? Tunnel.State.DOWN : Tunnel.State.UP;
        // A request for UP while any tunnel is up returns at once, where AmneziaWG brings the
        // running tunnel down and the requested one up.
        if ((state == Tunnel.State.UP) == up) return;
        if (state == Tunnel.State.UP) {
            List<Map<String, String>> sections = parse(config);
            context.startService(new Intent(context, VpnService.class));
            VpnService started = VpnService.created.get(5, TimeUnit.SECONDS);
            try {
                started.up(sections);
            } catch (Exception e) {
                started.down();
                started.stopSelf();
                throw e;
            }
            started.onRevoked = () -> {
                try {
                    setState(tunnel, Tunnel.State.DOWN, null);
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
            // Only key lengths are checked; PresharedKey, PersistentKeepalive and AmneziaWG's junk
            // and header settings stay in the map unused, whereas AmneziaWG applies them.
            String key = sections.get(i).get(i == 0 ? "privatekey" : "publickey");
            if (key == null || Base64.getDecoder().decode(key).length != 32) {
                throw new IllegalArgumentException(i == 0 ? "Bad PrivateKey" : "Bad PublicKey");
            }
        }
        return sections;
    }


    public static class VpnService extends android.net.VpnService {
        /** Completed when Android has created the service, so the backend can wait for it. */
        public static volatile CompletableFuture<VpnService> created = new CompletableFuture<>();
        public Runnable onRevoked;
        public final List<Peer> peers = new ArrayList<>();
        private final List<Thread> threads = new ArrayList<>();
        private volatile boolean running;
        private ParcelFileDescriptor tun;

        public static final class Peer {
            public final String publicKey;
            public final AtomicLong received = new AtomicLong();
            public final AtomicLong sent = new AtomicLong();
            final List<byte[]> networks = new ArrayList<>();
            final List<Integer> prefixes = new ArrayList<>();
            DatagramSocket socket;

            Peer(String publicKey) {
                this.publicKey = publicKey;
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
            created.complete(this);
        }

        @Override
        public void onDestroy() {
            created = new CompletableFuture<>();
            down();
            super.onDestroy();
        }

        @Override
        public void onRevoke() {
            if (onRevoked != null) onRevoked.run();
        }

        /** Establishes the TUN from the parsed sections (interface first, then peers) and starts carrying packets. */
        public void up(List<Map<String, String>> sections) throws IOException {
            Map<String, String> interfaceSection = sections.get(0);
            // ExcludedApplications, IncludedApplications and ListenPort are not applied, while
            // AmneziaWG's backend hands the app lists to the VPN builder.
            Builder builder = new Builder().setSession("AmneziaWG");
            if (interfaceSection.containsKey("mtu")) builder.setMtu(Integer.parseInt(interfaceSection.get("mtu")));
            for (String[] address : cidrs(interfaceSection.get("address"))) builder.addAddress(address[0], Integer.parseInt(address[1]));
            for (String[] dns : cidrs(interfaceSection.get("dns"))) builder.addDnsServer(dns[0]);
            for (Map<String, String> section : sections.subList(1, sections.size())) {
                Peer peer = new Peer(section.get("publickey"));
                for (String[] route : cidrs(section.get("allowedips"))) {
                    builder.addRoute(route[0], Integer.parseInt(route[1]));
                    peer.networks.add(InetAddress.getByName(route[0]).getAddress());
                    peer.prefixes.add(Integer.parseInt(route[1]));
                }
                String endpoint = section.get("endpoint");
                if (endpoint != null) {
                    int colon = endpoint.lastIndexOf(':');
                    peer.socket = new DatagramSocket();
                    protect(peer.socket);
                    peer.socket.connect(new InetSocketAddress(endpoint.substring(0, colon).replaceAll("[\\[\\]]", ""), Integer.parseInt(endpoint.substring(colon + 1))));
                }
                peers.add(peer);
            }
            tun = builder.establish();
            if (tun == null) throw new IOException("VPN permission not granted");
            running = true;
            for (Peer peer : peers) {
                if (peer.socket != null) start(() -> receive(peer));
            }
            start(this::send);
        }

        /** Stops carrying packets, waits for the carriers to end so none touches the TUN after it closes, then closes it. */
        public void down() {
            running = false;
            for (Peer peer : peers) {
                if (peer.socket != null) peer.socket.close();
            }
            try {
                for (Thread thread : threads) thread.join();
                if (tun != null) tun.close();
            } catch (IOException | InterruptedException ignored) {
            }
            threads.clear();
            peers.clear();
            tun = null;
        }

        /** TUN to peers: each IP packet goes to the peer whose allowed IPs hold its destination most closely. */
        private void send() {
            byte[] buffer = new byte[65535];
            FileInputStream in = new FileInputStream(tun.getFileDescriptor());
            try {
                while (running) {
                    // Only what is waiting is read, so the loop sees the tunnel go down.
                    if (in.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int length = in.read(buffer);
                    boolean v4 = (buffer[0] >> 4) == 4;
                    byte[] destination = Arrays.copyOfRange(buffer, v4 ? 16 : 24, v4 ? 20 : 40);
                    Peer best = null;
                    int bestBits = -1;
                    for (Peer peer : peers) {
                        for (int i = 0; i < peer.networks.size(); i++) {
                            int bits = peer.prefixes.get(i);
                            if (bits > bestBits && contains(peer.networks.get(i), bits, destination)) {
                                best = peer;
                                bestBits = bits;
                            }
                        }
                    }
                    if (best != null && best.socket != null) {
                        best.socket.send(new DatagramPacket(buffer, length));
                        best.sent.addAndGet(length);
                    }
                }
            } catch (IOException | InterruptedException closed) {
            }
        }

        /** Peer to TUN: what arrives from the endpoint counts as received, then is written to the TUN. */
        private void receive(Peer peer) {
            byte[] buffer = new byte[65535];
            FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    peer.socket.receive(packet);
                    peer.received.addAndGet(packet.getLength());
                    out.write(buffer, 0, packet.getLength());
                }
            } catch (IOException closed) {
            }
        }

        private static boolean contains(byte[] network, int bits, byte[] address) {
            if (network.length != address.length) return false;
            int whole = bits / 8;
            int rest = bits % 8;
            return Arrays.equals(network, 0, whole, address, 0, whole)
                    && (rest == 0 || ((network[whole] ^ address[whole]) & (0xff << (8 - rest))) == 0);
        }

        /** "a/n, b" as {a, n} pairs; a bare address is a host route. */
        private static List<String[]> cidrs(String list) {
            List<String[]> result = new ArrayList<>();
            if (list == null) return result;
            for (String item : list.split(",")) {
                String[] parts = item.strip().split("/");
                result.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0].contains(":") ? "128" : "32"});
            }
            return result;
        }

        private void start(Runnable work) {
            Thread thread = new Thread(work, "awg-tunnel");
            thread.setDaemon(true);
            threads.add(thread);
            thread.start();
        }
    }
}
