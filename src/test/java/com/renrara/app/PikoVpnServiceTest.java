/*
 * Robolectric tests drive PikoVpnService through start and stop intents, onRevoke and its network
 * callback. They check what it publishes on the static status stream, what reaches the TUN builder
 * shadow, its notifications and the CommandServer it holds. setUp subscribes a listener so each
 * test gathers status maps in events, and helpers collapse repeated statuses and pick out the last
 * error. Work the service queues on workerExecutor only becomes visible after settle, which waits
 * for that queue before idling the main looper. One test runs a local HTTP server to answer the
 * premium check, and another installs a Network shadow that resolves on the host.
 */
package com.renrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import testing.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class PikoVpnServiceTest {
    /**
     * The tun inbound gives two addresses, an MTU of 1400, two route prefixes and one excluded
     * package. The mixed inbound excludes one more package plus a blank entry, which the first
     * test expects to be dropped while the two real packages are merged into one list.
     */
    private static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],"
            + "\"mtu\":1400,\"auto_route\":true,\"route_address\":[\"10.0.0.0/8\",\"fd00::/8\"],\"exclude_package\":[\"com.example.skip\"]},"
            + "{\"type\":\"mixed\",\"exclude_package\":[\"com.example.other\",\" \"]}]}";
    /**
     * Filled by the statusSource listener, one map per published status, in publish order.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();
    private PikoVpnService service;

    @Before
    public void setUp() {
        // A null prepare result means VPN consent counts as already given, so a start can go on to
        // build the TUN.
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.setupService(PikoVpnService.class);
        PikoVpnService.statusSource.onListen(event -> events.add((Map<?, ?>) event));
        // Drops anything published while the service was set up or as the listener subscribed, so
        // each test sees only its own events.
        events.clear();
    }

    /**
     * Builds an explicit intent for the service carrying only the action; starts add the config
     * extra afterwards.
     */
    private static Intent command(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), PikoVpnService.class).setAction(action);
    }

    /** Lets the worker finish what was queued, then runs what is due on the main looper. */
    private void settle() throws Exception {
        // The empty task is queued behind earlier work, so on an executor that runs tasks in
        // order, get() returns only after that work has run; idling the looper then runs whatever
        // it posted.
        service.workerExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) throws Exception {
        // Uses startId 1 and settles, so the worker and main-thread parts of the start have both
        // finished on return.
        service.onStartCommand(intent.putExtra("config", CONFIG), 0, 1);
        settle();
    }

    /** Statuses in order; a repeat (the monitor republishes the current one) counts once. */
    private List<Object> statuses() {
        List<Object> result = new ArrayList<>();
        for (Map<?, ?> event : events) {
            if (result.isEmpty() || !result.get(result.size() - 1).equals(event.get("status"))) result.add(event.get("status"));
        }
        return result;
    }

    private Object lastError() {
        Object error = null;
        // Keeps the newest non-null error over all events, so a later event without an error does
        // not clear an earlier one.
        for (Map<?, ?> event : events) error = event.get("error") != null ? event.get("error") : error;
        return error;
    }

    /**
     * Feeds one network to the callback in the order available, capabilities, then link
     * properties, with the given transport, four added capability flags and the interface name.
     */
    private void report(Network network, int transport, String interfaceName) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        for (int capability : new int[]{12, 15, 16, 21}) shadowOf(capabilities).addCapability(capability);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        service.networkCallback.onAvailable(network);
        service.networkCallback.onCapabilitiesChanged(network, capabilities);
        service.networkCallback.onLinkPropertiesChanged(network, properties);
    }

    @Test
    public void startEstablishesTunFromTheConfigsTunInbound() throws Exception {
        start(command("com.renrara.app.vpn.START"));
        Notification connecting = shadowOf(service).getLastForegroundNotification();
        assertEquals("renrara_vpn", connecting.getChannelId());
        assertEquals("Connecting…", connecting.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("connecting", "connected"), statuses());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        // The session name, MTU, addresses and routes are expected to come straight from the tun
        // inbound of CONFIG.
        assertEquals("RenraRa", tun.session);
        assertEquals(1400, tun.mtu);
        assertEquals(List.of("172.19.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses);
        assertEquals(List.of("10.0.0.0/8", "fd00::/8"), tun.routes);
        assertEquals(List.of("172.19.0.2"), tun.dnsServers);
        assertEquals(List.of("com.example.skip", "com.example.other"), tun.disallowed);
        assertNotNull(service.tunDescriptor);
        // The foreground notification captured above still reads Connecting; notification 1101 is
        // expected to be reposted as Connected once the start completes.
        Notification updated = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1101);
        assertEquals("Connected", updated.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void rejectedCommandsAndFailedStartsStopTheService() throws Exception {
        // A blank config is refused with an error. The null intent that follows, with startId 2,
        // is expected to leave the status disconnected and the service stopped.
        service.onStartCommand(command("com.renrara.app.vpn.START").putExtra("config", " "), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Missing VPN configuration.", lastError());
        service.onStartCommand(null, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", PikoVpnService.connectionStatus);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A non-null prepare result means consent is missing, so this start is expected to fail
        // before any engine is kept.
        ShadowVpnService.setPrepareResult(new Intent());
        start(command("com.renrara.app.vpn.START"));
        // events were not cleared, so the first two statuses come from the blank config and the
        // null intent, and the last two from this refused start.
        assertEquals(List.of("error", "disconnected", "connecting", "error"), statuses());
        assertEquals("Android VPN permission is missing.", lastError());
        assertNull(service.commandServer);
    }

    /** Gives the service these commands while its worker is still busy, so the work they queue is stale or not when it runs. */
    private void whileWorkerBusy(Intent... intents) throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // An interrupt only ends the wait early; the commands are still delivered.
        service.workerExecutor.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) { } });
        for (Intent intent : intents) service.onStartCommand(intent, 0, 1);
        busy.countDown();
        settle();
    }

    @Test
    public void stopFromNotificationRevokeAndStaleGenerations() throws Exception {
        // A stop made stale by a newer start neither resets nor stops that session.
        whileWorkerBusy(command("com.renrara.app.vpn.STOP"), command("com.renrara.app.vpn.START").putExtra("config", CONFIG));
        assertEquals("connected", PikoVpnService.connectionStatus);
        assertFalse(shadowOf(service).isStoppedBySelf());

        CommandServer engine = service.commandServer;
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The first action on the foreground notification carries the stop intent, which is fed
        // straight back to onStartCommand as the system would deliver it.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        events.clear();
        service.onStartCommand(stop, 0, 2);
        settle();
        assertEquals(List.of("disconnecting", "disconnected"), statuses());
        // Only a user stop is expected to mark its disconnected event with manualDisconnect true.
        assertTrue(events.stream().anyMatch(event -> "disconnected".equals(event.get("status")) && (Boolean) event.get("manualDisconnect")));
        assertNull(service.tunDescriptor);
        assertTrue(engine.closed);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A start made stale by a stop does nothing.
        events.clear();
        // connecting is still published for the start, but its queued work is overtaken by the
        // stop and is expected to leave no engine behind.
        whileWorkerBusy(command("com.renrara.app.vpn.START").putExtra("config", CONFIG), command("com.renrara.app.vpn.STOP"));
        assertEquals(List.of("connecting", "disconnecting", "disconnected"), statuses());
        assertNull(service.commandServer);

        // A start overtaken while it comes up (a stop, then a newer start) closes its own engine and TUN.
        List<Object> overtaken = new ArrayList<>();
        // Runs while the start is establishing the TUN. It records that start's engine and
        // builder, then sends a stop and a newer start, so the running start becomes stale halfway
        // through.
        ShadowVpnServiceBuilder.onEstablish = () -> {
            overtaken.add(service.commandServer);
            overtaken.add(ShadowVpnServiceBuilder.last);
            service.onStartCommand(command("com.renrara.app.vpn.STOP"), 0, 3);
            service.onStartCommand(command("com.renrara.app.vpn.START").putExtra("config", CONFIG), 0, 4);
        };
        start(command("com.renrara.app.vpn.START"));
        // The second settle lets the newer start, queued from inside the hook, finish.
        settle();
        assertEquals("connected", PikoVpnService.connectionStatus);
        // The overtaken start is expected to close and stop monitoring its own engine and to close
        // its TUN descriptor, while the newer session stays connected.
        assertTrue(((CommandServer) overtaken.get(0)).closed);
        assertFalse(((CommandServer) overtaken.get(0)).monitoring);
        assertFalse(((ShadowVpnServiceBuilder) overtaken.get(1)).tun.getFileDescriptor().valid());
        events.clear();
        // Revoking is expected to end the session with the same disconnecting, disconnected
        // sequence as a stop.
        service.onRevoke();
        settle();
        assertEquals(List.of("disconnecting", "disconnected"), statuses());
        assertNull(service.commandServer);
    }

    @Test
    public void networkMonitorChoosesTheUpstreamAndReselects() throws Exception {
        start(command("com.renrara.app.vpn.START"));
        CommandServer engine = service.commandServer;
        Network cellular = ShadowNetwork.newInstance(100);
        Network wifi = ShadowNetwork.newInstance(101);
        // Reports arrive on the main thread, as for a callback registered with routeHandler.
        report(cellular, NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet_test0");
        // The 750 ms wait lets the delayed upstream pick run; settle then runs any reset it
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        settle();
        // The first pick resets nothing.
        assertEquals(cellular, service.defaultNetwork);
        assertEquals(0, engine.networkResets);
        // A restart in the same service hands the same upstream to its new engine.
        service.onStartCommand(command("com.renrara.app.vpn.STOP"), 0, 2);
        settle();
        start(command("com.renrara.app.vpn.START"));
        engine = service.commandServer;
        report(cellular, NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet_test0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rmnet_test0", engine.defaultInterfaceName);
        // A second, Wi-Fi network arrives, and the engine is expected to keep the cellular
        // interface until it has settled.
        report(wifi, NetworkCapabilities.TRANSPORT_WIFI, "wlan_test0");
        shadowOf(Looper.getMainLooper()).idle();
        // The Wi-Fi has not settled yet.
        assertEquals("rmnet_test0", engine.defaultInterfaceName);

        events.clear();
        // After 3000 ms the Wi-Fi is expected to be chosen, and after a further 750 ms the engine
        // gets exactly one network reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("wlan_test0", engine.defaultInterfaceName);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        settle();
        assertEquals(1, engine.networkResets);
        // connected comes first because the monitor republishes the current status; the
        // reselection then goes through connecting back to connected.
        assertEquals(List.of("connected", "connecting", "connected"), statuses());

        // With both networks lost the engine is expected to get an empty interface name and index
        // -1, and networkLost is set.
        service.networkCallback.onLost(wifi);
        service.networkCallback.onLost(cellular);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", engine.defaultInterfaceName);
        assertEquals(-1, engine.defaultInterfaceIndex);
        assertTrue(service.networkLost);
    }

    @Test
    public void trafficAndDurationReachTheStatusMap() throws Exception {
        // These totals are read as the baseline at start, so the later 1600 and 9000 give 600
        // bytes up and 4000 bytes down.
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        start(command("com.renrara.app.vpn.START"));
        ShadowTrafficStats.setTotalTxBytes(1600);
        ShadowTrafficStats.setTotalRxBytes(9000);
        // Five seconds on the main looper give the expected durationSeconds of 5 in the last
        // status map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Map<?, ?> status = events.get(events.size() - 1);
        assertEquals("connected", status.get("status"));
        assertEquals(600L, status.get("uploadedBytes"));
        assertEquals(4000L, status.get("downloadedBytes"));
        assertEquals(5L, status.get("durationSeconds"));
    }

    @Test
    public void premiumCheckKeepsRetriesAndDisconnects() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Status code and body sit in a shared array so the test can change the answer between
        // checks.
        String[] answer = {"200", "{\"mode\":\"PREMIUM\"}"};
        // Port 0 lets the system pick a free port, which is read back when building apiBaseUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/check", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Intent premium = command("com.renrara.app.vpn.START").putExtra("isPremium", true).putExtra("hwid", "hw-1")
                    .putExtra("licenseKey", "key-1").putExtra("apiBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            start(premium);
            settle();
            // The first check is expected to send hwid and licenseKey as a JSON body.
            assertEquals(List.of("{\"hwid\":\"hw-1\",\"licenseKey\":\"key-1\"}"), bodies);
            // A 503 at the next recheck is expected to keep the session connected; only the
            // request count grows.
            answer[0] = "503";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.staleIntervalMs));
            settle();
            assertEquals(2, bodies.size());
            assertEquals("connected", PikoVpnService.connectionStatus);

            // A 403 at the recheck is expected to end the session with the license error and stop
            // the service.
            answer[0] = "403";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.staleIntervalMs));
            settle();
            assertEquals("Premium license expired or disabled.", lastError());
            assertTrue(shadowOf(service).isStoppedBySelf());

            answer[0] = "200";
            // expiresAtMs set to the current time counts as expired, so this start is expected to
            // fail before any TUN is kept.
            start(premium.putExtra("expiresAtMs", System.currentTimeMillis()));
            settle();
            assertEquals("Premium license expired.", lastError());
            assertNull(service.tunDescriptor);
        } finally {
            server.stop(0);
        }
    }

    /** Network.getAllByName needs Android's resolver; here it resolves on the host and records the network. */
    @Implements(Network.class)
    public static class ShadowResolvingNetwork extends ShadowNetwork {
        /**
         * Records the netId of each lookup; it is static because the shadow instances are created
         * by Robolectric, and the test clears it before the lookup it checks.
         */
        static final List<Integer> resolvedOn = new ArrayList<>();

        @Implementation
        protected InetAddress[] getAllByName(String host) throws Exception {
            resolvedOn.add(getNetId());
            return InetAddress.getAllByName(host);
        }
    }

    @Test
    @Config(shadows = ShadowResolvingNetwork.class)
    public void platformHooksAnswerTheEngine() throws Exception {
        start(command("com.renrara.app.vpn.START"));
        // The upstream gets netId 7, so a lookup through it should record 7.
        report(ShadowNetwork.newInstance(7), NetworkCapabilities.TRANSPORT_CELLULAR, "rmnet_test0");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowResolvingNetwork.resolvedOn.clear();
        ExchangeContext answer = new ExchangeContext();
        service.commandServer.dnsTransport.lookup(answer, "ip4", "localhost");
        assertEquals("127.0.0.1", answer.result);
        assertEquals(List.of(7), ShadowResolvingNetwork.resolvedOn);

        List<String> addresses = new ArrayList<>();
        for (NetworkInterfaceIterator interfaces = service.getInterfaces(); interfaces.hasNext(); ) {
            NetworkInterface networkInterface = interfaces.next();
            while (networkInterface.addresses.hasNext()) addresses.add(networkInterface.name + " " + networkInterface.addresses.next());
        }
        assertTrue(addresses.contains("lo 127.0.0.1/8"));

        // Registers a package for uid 0; a TCP (protocol 6) lookup is expected to report that
        // package as the owner's userName.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(0, "com.example.owner");
        ConnectionOwner owner = service.findConnectionOwner(6, "10.0.0.2", 40000, "10.0.0.9", 443);
        assertEquals("com.example.owner", owner.userName);
    }
}
