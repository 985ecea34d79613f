/*
 * Runs the AmneziaWG engine service under Robolectric against a shadowed VPN builder and a backend
 * service created in setUp. The tests check the status broadcasts it sends, the tunnel it
 * configures, the traffic metrics it reports and how it stops. The receiver from setUp captures
 * every broadcast on the engine's event action into events, and statuses reads them back without
 * the metrics ticks. Work runs on VpnEngineState.scheduler and on the main looper, so each command
 * is followed by settle before anything is asserted. Later tests drive MainActivity's Dart
 * channels through deliver to check the hand-off between engines, and the last test covers config
 * normalization.
 */
package com.renrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.vpn.TunnelUtils;
import app.vpn.VpnEngineState;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.amnezia.awg.backend.GoBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import testing.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class AmneziaEngineServiceTest {
    /**
     * Every broadcast the receiver from setUp gets, in arrival order; tests clear it to look only
     * at later events.
     */
    private final List<Intent> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backend VPN service instance: tests stop it in tearDown, inspect its peers, revoke it, and
     * the app-start test routes the backend's own start command to it.
     */
    private GoBackend.VpnService backendService;

    /**
     * Base64 of a 32-byte key with every byte set to fill. Fills 1, 2 and 3 give the interface and
     * both peers distinct keys, and key(2) later looks up the first peer's traffic.
     */
    private static String key(int fill) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) fill);
        return Base64.getEncoder().encodeToString(key);
    }

    private static String config(int port1, int port2) {
        return "[Interface]\nPrivateKey = " + key(1) + "\nAddress = 10.8.0.2/32\nDNS = 10.8.0.1\n"
                + "[Peer]\nPublicKey = " + key(2) + "\nAllowedIPs = 10.1.0.0/16\nEndpoint = 127.0.0.1:" + port1 + "\n"
                + "[Peer]\nPublicKey = " + key(3) + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:" + port2;
    }

    @Before
    public void setUp() {
        // Engine state lives in static fields, so every test restores a known start: consent
        // granted without a dialog, nothing connected, no listener or service, and a fresh
        // creation future.
        ShadowVpnService.setPrepareResult(null);
        PikoVpnService.connectionStatus = "disconnected";
        VpnEngineState.stopping = false;
        VpnEngineState.listener = null;
        VpnEngineState.service = null;
        GoBackend.VpnService.created = new CompletableFuture<>();
        // Android creates the backend's service when the backend starts it.
        backendService = Robolectric.setupService(GoBackend.VpnService.class);
        // Exported receiver on the engine's event action, so broadcasts sent from the service
        // reach the test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.renrara.app.amnezia.EVENT"), Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() {
        // Stops the backend and disconnects the engine so that a tunnel left up by one test cannot
        // carry into the next.
        backendService.down();
        VpnEngineState.disconnect(0, null);
    }

    /** Lets the engine scheduler finish its queue, then runs what is due on the main looper. */
    private static void settle() throws Exception {
        // Two rounds because each side can queue work for the other: a scheduler task may post to
        // the main looper, and a looper message may submit to the scheduler. Waiting on an empty
        // task relies on tasks running in order, and the ten-second limit turns a hang into a
        // failure.
        for (int round = 0; round < 2; round++) {
            VpnEngineState.scheduler.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // Metrics arrive once a second while connected, so they are skipped to keep the status
        // sequences exact.
        for (Intent event : events) {
            if (!"metrics".equals(event.getStringExtra("status"))) statuses.add(event.getStringExtra("status"));
        }
        return statuses;
    }

    private static Intent command(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), AmneziaEngineService.class).setAction(action);
    }

    /**
     * UDP echo server on an ephemeral loopback port that sends each peer's datagrams straight
     * back. receive throws once the socket is closed, which ends the thread; the thread is a
     * daemon so an open socket cannot keep the JVM alive.
     */
    private static DatagramSocket echo() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                while (true) {
                    socket.receive(packet);
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about five seconds, and returns quietly on
     * timeout; the assertions that follow report any failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 500 && !done.getAsBoolean(); wait++) Thread.sleep(10);
    }

    /**
     * Minimal IPv4 packet: 0x45 means version 4 with a five-word, 20-byte header, and bytes 16 to
     * 19 hold the destination address, the only field routing uses here.
     */
    private static byte[] ipv4(int length, int... destination) {
        byte[] packet = new byte[length];
        packet[0] = 0x45;
        for (int i = 0; i < 4; i++) packet[16 + i] = (byte) destination[i];
        return packet;
    }

    @Test
    public void connectBringsTunnelUpAndReportsMetricsEachSecond() throws Exception {
        DatagramSocket first = echo();
        DatagramSocket second = echo();
        AmneziaEngineService service = Robolectric.setupService(AmneziaEngineService.class);
        // Start id 1, with each peer pointed at its own echo socket.
        service.onStartCommand(command("com.renrara.app.amnezia.CONNECT").putExtra("config", config(first.getLocalPort(), second.getLocalPort())), 0, 1);
        settle();
        assertEquals(List.of("connecting", "connected"), statuses());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        // 1280 is the MTU that normalization adds when a config has none, as the last test shows.
        assertEquals(1280, tun.mtu);
        assertEquals(List.of("10.8.0.2/32"), tun.addresses);
        // Routes follow AllowedIPs peer by peer, in config order.
        assertEquals(List.of("10.1.0.0/16", "0.0.0.0/0"), tun.routes);
        assertEquals(List.of("10.8.0.1"), tun.dnsServers);

        // One packet for each peer: 10.1.0.9 takes the closer route, 10.9.0.9 the default one. A pipe
        // keeps no packet boundaries, so the second waits until the engine has carried the first.
        FileOutputStream apps = new FileOutputStream(tun.peer.getFileDescriptor());
        apps.write(ipv4(40, 10, 1, 0, 9));
        await(() -> VpnEngineState.trafficCounter.getStatistics(null).stats.get(key(2)).txBytes == 40);
        apps.write(ipv4(60, 10, 9, 0, 9));
        // Advancing the clock by 2.5 s lets the due metrics ticks fire; duration counts whole
        // seconds, so 2500 ms reports 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits until the last event reports 100 downloaded bytes, the same as the 40 + 60
            // sent, since the echo servers return everything the peers sent.
            return events.get(events.size() - 1).getLongExtra("downloaded", 0) == 100;
        });
        Intent metrics = events.get(events.size() - 1);
        assertEquals("metrics", metrics.getStringExtra("status"));
        assertEquals(100, metrics.getLongExtra("uploaded", 0));
        assertEquals(100, metrics.getLongExtra("downloaded", 0));
        assertEquals(2, metrics.getLongExtra("duration", 0));
        // Closing the sockets ends both echo threads.
        first.close();
        second.close();
    }

    @Test
    public void connectWithoutConfigReportsTheMissingConfigurationAndStops() throws Exception {
        AmneziaEngineService service = Robolectric.setupService(AmneziaEngineService.class);
        // CONNECT without a config extra.
        service.onStartCommand(command("com.renrara.app.amnezia.CONNECT"), 0, 1);
        settle();
        assertEquals(List.of("error"), statuses());
        assertEquals("Missing AmneziaWG configuration.", events.get(0).getStringExtra("error"));
        // The default of true makes the assertion fail if the extra is missing, not only if it is
        // true.
        assertFalse(events.get(0).getBooleanExtra("manual", true));
        // The service stops itself for start id 1, the id of the command that failed.
        assertEquals(1, shadowOf(service).getStopSelfId());
    }

    /**
     * Connects with the peers at ports 1 and 2, where nothing answers, which still brings the
     * tunnel up; events are then cleared so callers see only what follows.
     */
    private AmneziaEngineService connected() throws Exception {
        AmneziaEngineService service = Robolectric.setupService(AmneziaEngineService.class);
        service.onStartCommand(command("com.renrara.app.amnezia.CONNECT").putExtra("config", config(1, 2)), 0, 1);
        settle();
        events.clear();
        return service;
    }

    @Test
    public void disconnectTakesTheTunnelDownThenReleasesAndStopsForItsStartId() throws Exception {
        AmneziaEngineService service = connected();
        service.onStartCommand(command("com.renrara.app.amnezia.DISCONNECT"), 0, 2);
        settle();
        // The backend reports the tunnel down (not manual), then the disconnect itself (manual).
        assertEquals(List.of("disconnected", "disconnected", "released"), statuses());
        assertFalse(events.get(0).getBooleanExtra("manual", true));
        assertTrue(events.get(1).getBooleanExtra("manual", false));
        assertTrue(backendService.peers.isEmpty());
        assertTrue(shadowOf(backendService).isStoppedBySelf());
        // 2 is the DISCONNECT command's start id, so the stop is tied to that command and not to
        // the earlier CONNECT.
        assertEquals(2, shadowOf(service).getStopSelfResultId());
        assertNull(VpnEngineState.listener);
    }

    @Test
    public void revokedTunnelIsReportedDisconnectedNotManual() throws Exception {
        connected();
        // Revocation comes from the system side, on the backend service, not through a DISCONNECT
        // command.
        backendService.onRevoke();
        settle();
        assertEquals(List.of("disconnected"), statuses());
        assertFalse(events.get(0).getBooleanExtra("manual", true));
        assertTrue(shadowOf(backendService).isStoppedBySelf());
    }

    @Test
    public void eventsReachTheActivityAndStaleCleanupIsDroppedDuringAHandOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> stream = AppStartTest.dart(activity).listenFromDart("com.renrara/vpn_events");
        // Only the engine service is mapped and create stays false, so commands for the other
        // engines are dropped; the immutable Map.of is never changed on that path.
        Map<String, Service> services = Map.of(AmneziaEngineService.class.getName(), Robolectric.setupService(AmneziaEngineService.class));
        for (int round = 0; round < 2; round++) {
            Map<String, Object> arguments = new HashMap<>(Map.of("config", config(1, 2), "engine", "amneziawg"));
            AppStartTest.dart(activity).invokeFromDart("com.renrara/vpn", "connect", arguments);
            // The first round finds nothing to stop; the second stops the running tunnel first.
            deliver(services, false);
            // Lets the delayed start go out, and the second deliver then runs it on the engine.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            deliver(services, false);
            // No metrics tick may cut into the next hand-off.
            VpnEngineState.timeoutFuture.cancel(false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The engine's two cleanup events of the second round are left out of the stream.
        assertEquals(List.of("released", "connecting", "connected", "disconnected", "disconnected", "released", "connecting", "connected"), statuses());
        List<Object> statuses = new ArrayList<>();
        for (Object event : stream) statuses.add(((Map) event).get("status"));
        // Listening sends the current state, disconnected, first; after that each round adds
        // connecting and connected.
        assertEquals(List.of("disconnected", "connecting", "connected", "connecting", "connected"), statuses);
        // Index 4 is the second round's connected event.
        assertEquals("amneziawg", ((Map) stream.get(4)).get("engine"));
        assertTrue(activity.amneziaRunning);
    }

    /**
     * Runs each command the app sent on its own service, as Android would: a service is created at its first
     * command. Without create, only the given services get theirs.
     */
    private void deliver(Map<String, Service> services, boolean create) throws Exception {
        // Drains every started-service intent queued on the application, delivering each with
        // start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // This path needs a mutable map; the service class is loaded from the intent's
            // component name.
            if (create && !services.containsKey(name)) services.put(name, Robolectric.setupService((Class<? extends Service>) Class.forName(name)));
            if (services.containsKey(name)) services.get(name).onStartCommand(intent, 0, 1);
        }
        // One settle after all commands, so their work finishes before the caller idles the
        // looper.
        settle();
    }

    @Test
    public void xrayThenAmneziaWgConnectFromTheAppStart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> stream = AppStartTest.dart(activity).listenFromDart("com.renrara/vpn_events");
        // Seeded with the backend instance from setUp, so the backend's own start command reaches
        // it and not a second copy.
        Map<String, Service> services = new HashMap<>(Map.of(GoBackend.VpnService.class.getName(), backendService));
        // An Xray link first and then an AmneziaWG config in the same activity, so the second
        // connect has to hand off from the first.
        for (String[] connect : new String[][]{{"xray", "vless://5783a3e7-e373-51cd-8642-c83782b807c5@127.0.0.1:443"}, {"amneziawg", config(1, 2)}}) {
            AppStartTest.dart(activity).invokeFromDart("com.renrara/vpn", "connect", new HashMap<>(Map.of("engine", connect[0], "config", connect[1])));
            deliver(services, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            deliver(services, true);
            // Idles the main looper on every poll so that posted events reach the stream while
            // waiting for this round's engine to report connected.
            await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return stream.stream().anyMatch(event -> "connected".equals(((Map) event).get("status")) && connect[0].equals(((Map) event).get("engine")));
            });
        }
        List<Object> connected = new ArrayList<>();
        for (Object event : stream) if ("connected".equals(((Map) event).get("status"))) connected.add(((Map) event).get("engine"));
        // distinct, because a connected status may be sent more than once for the same engine.
        assertEquals(List.of("xray", "amneziawg"), connected.stream().distinct().toList());
    }

    @Test
    public void normalizeAddsMissingMtuAndKeepaliveToEachSection() {
        // MTU = 1280 is appended to the interface section and PersistentKeepalive = 25 to the
        // peer, each after the last line of its section.
        assertEquals("[Interface]\nPrivateKey = a\nMTU = 1280\n[Peer]\nPublicKey = b\nPersistentKeepalive = 25",
                TunnelUtils.normalizeWireGuardConfig("[Interface]\nPrivateKey = a\n[Peer]\nPublicKey = b"));
        // Existing keys are recognised whatever their case and spacing around the equals sign, and
        // the config then comes back unchanged.
        String complete = "[Interface]\nmtu = 1420\n[Peer]\nPersistentKeepalive=10";
        assertEquals(complete, TunnelUtils.normalizeWireGuardConfig(complete));
        // Each peer is handled on its own: the first gets the default keepalive, while the second
        // keeps its 5.
        assertEquals("[Interface]\nMTU = 1400\n[Peer]\nA = 1\nPersistentKeepalive = 25\n[Peer]\nPersistentKeepalive = 5",
                TunnelUtils.normalizeWireGuardConfig("[Interface]\nMTU = 1400\n[Peer]\nA = 1\n[Peer]\nPersistentKeepalive = 5"));
    }
}
