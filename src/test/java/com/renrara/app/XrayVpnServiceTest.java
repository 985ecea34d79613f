/*
 * Robolectric tests for XrayVpnService catch its status broadcasts with a receiver registered in
 * setUp. A local /health endpoint answers probes with a status code the test picks and counts each
 * probe. Sessions start from intents carrying a share link or JSON config plus DNS, IP and probe
 * extras. settle waits for the service executor and idles the main looper, and advance first moves
 * the looper clock so timed metrics and probes fire. The checks cover failures before connecting,
 * the TUN and core setup, stop, revoke, a failing probe, stale session tokens and
 * buildXrayConfig's refusals.
 */
package com.renrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import libXray.LibXray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import testing.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class XrayVpnServiceTest {
    private static final String LINK = "vless://5783a3e7-e373-51cd-8642-c83782b807c5@127.0.0.1:443?security=tls#renrara";
    private final List<Intent> events = new ArrayList<>();
    private final AtomicInteger probes = new AtomicInteger();
    /**
     * Written by the test thread and read by the HTTP server's thread, hence volatile.
     */
    private volatile int probeCode = 204;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Collects every broadcast with the event action, in the order received.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.renrara.app.XRAY_EVENT"), Context.RECEIVER_EXPORTED);
        // Port 0 lets the system pick a free port, which probeUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/health", exchange -> {
            probes.incrementAndGet();
            // A length of -1 sends headers with no response body.
            exchange.sendResponseHeaders(probeCode, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Automatic DNS and IP modes are the baseline; tests override single extras on the returned
     * intent.
     */
    private Intent start(String config) {
        return new Intent(RuntimeEnvironment.getApplication(), XrayVpnService.class).setAction("com.renrara.app.XRAY_START")
                .putExtra("config", config).putExtra("dnsMode", "automatic").putExtra("ipMode", "automatic")
                .putExtra("probeUrl", probeUrl());
    }

    private String probeUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/health";
    }

    /** Lets the service's worker finish its queue, then runs what is due on the main looper. */
    private static void settle(XrayVpnService service) throws Exception {
        // Gives up after ten seconds instead of hanging if the worker never frees.
        service.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(XrayVpnService service, int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle(service);
    }

    /** Statuses broadcast so far, without the per-second metrics. */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent event : events) {
            if (!"metrics".equals(event.getStringExtra("status"))) statuses.add(event.getStringExtra("status"));
        }
        return statuses;
    }

    private Intent last() {
        return events.get(events.size() - 1);
    }

    /**
     * Asserts that the start connected, then clears events so the caller sees only later
     * broadcasts.
     */
    private XrayVpnService connected() throws Exception {
        XrayVpnService service = Robolectric.setupService(XrayVpnService.class);
        service.onStartCommand(start(LINK), 0, 1);
        settle(service);
        assertEquals(List.of("connecting", "connected"), statuses());
        events.clear();
        return service;
    }

    /**
     * LibXray.running being null means the core is no longer running.
     */
    private void assertEnded(XrayVpnService service, List<String> statuses) {
        assertEquals(statuses, statuses());
        assertNull(service.tunInterface);
        assertNull(LibXray.running);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startFailsWithoutConsentConfigDnsModeOrNativeRuntime() throws Exception {
        // Consent is missing only for the first start; it is restored before the next two.
        ShadowVpnService.setPrepareResult(new Intent());
        XrayVpnService service = Robolectric.setupService(XrayVpnService.class);
        service.onStartCommand(start(LINK), 0, 1);
        ShadowVpnService.setPrepareResult(null);
        service.onStartCommand(start(" "), 0, 2);
        service.onStartCommand(start(LINK).putExtra("dnsMode", "custom"), 0, 3);
        settle(service);
        XrayVpnService unloaded = Robolectric.setupService(XrayVpnService.class);
        // A non-null startupError is expected to fail the start with an error mentioning xrjni.
        unloaded.startupError = "no xrjni in java.library.path";
        unloaded.onStartCommand(start(LINK), 0, 1);
        settle(service);
        // Each failure publishes error then released; the custom DNS mode first gets to
        // connecting, so the errors sit at indices 0, 2, 5 and 7.
        assertEquals(List.of("error", "released", "error", "released", "connecting", "error", "released", "error", "released"), statuses());
        assertEquals("VPN permission required. Tap to connect and allow VPN access.", events.get(0).getStringExtra("error"));
        assertEquals("Missing Xray configuration.", events.get(2).getStringExtra("error"));
        assertEquals("Unsupported DNS mode", events.get(5).getStringExtra("error"));
        assertTrue(events.get(7).getStringExtra("error").contains("xrjni"));
        assertNull(LibXray.running);
    }

    @Test
    public void shareLinkStartsTunnelAndCoreThenReportsMetricsAndProbes() throws Exception {
        XrayVpnService service = Robolectric.setupService(XrayVpnService.class);
        // The duplicate and the blank entry are expected to be dropped with first-seen order kept.
        ArrayList<String> excluded = new ArrayList<>(List.of("com.example.a", "com.example.b", "com.example.a", " "));
        service.onStartCommand(start(LINK).putStringArrayListExtra("excludedPackages", excluded), 0, 1);
        // The foreground notification already says Connecting before any worker task has run.
        assertEquals("Connecting…", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        settle(service);

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        // With a share link and automatic modes, the TUN gets MTU 1280, full IPv4 and IPv6 routes
        // and two public DNS servers.
        assertEquals(1280, tun.mtu);
        assertEquals(List.of("10.88.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("1.1.1.1", "2606:4700:4700::1111"), tun.dnsServers);
        assertEquals(List.of("com.example.a", "com.example.b"), tun.disallowed);
        JSONObject core = new JSONObject(LibXray.running);
        // The core config is expected to carry the TUN's file descriptor, as a string, in its env.
        assertEquals(String.valueOf(service.tunInterface.getFd()), core.getJSONObject("env").getString("xray.tun.fd"));
        JSONObject proxy = core.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", proxy.getString("protocol"));
        assertEquals(443, proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"));
        assertEquals("1.1.1.1:53", LibXray.dnsServer);
        // A first metrics event is expected right after connected.
        assertEquals(List.of("connecting", "connected", "metrics"), List.of(events.get(0).getStringExtra("status"),
                events.get(1).getStringExtra("status"), last().getStringExtra("status")));
        assertEquals("Connected", shadowOf(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(4203)).getContentText());

        // One second adds one metrics event with duration 1, giving four events in all.
        advance(service, 1);
        assertEquals("metrics", last().getStringExtra("status"));
        assertEquals(1, last().getLongExtra("duration", -1));
        assertEquals(4, events.size());
        // The probe is expected at 20 seconds and again at 40; successful probes publish no
        // status.
        advance(service, 19);
        assertEquals(1, probes.get());
        advance(service, 20);
        assertEquals(2, probes.get());
        assertEquals(List.of("connecting", "connected"), statuses());
    }

    @Test
    public void stopEndsSessionAndReachesActivityStream() throws Exception {
        // Building the activity sets up its event channel; events the service sends to
        // com.renrara/vpn_events are read back from the returned list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> stream = ((transport.MessengerCore) ((crypto.hmac.ConfigurableHolder) activity.engine.dartExecutor.binaryMessenger).value)
                .listenFromDart("com.renrara/vpn_events");
        XrayVpnService service = connected();
        service.onStartCommand(new Intent("com.renrara.app.XRAY_STOP"), 0, 2);
        settle(service);
        assertEnded(service, List.of("disconnecting", "disconnected", "released"));
        // events.get(1) is the disconnected broadcast, which a user stop marks as manual.
        assertTrue(events.get(1).getBooleanExtra("manual", false));
        List<Object> seen = new ArrayList<>();
        for (Object event : stream) {
            // Each metrics event re-posts the current status; count a status once per change.
            Object status = ((Map) event).get("status");
            if (seen.isEmpty() || !status.equals(seen.get(seen.size() - 1))) seen.add(status);
        }
        assertEquals(List.of("connecting", "connected", "disconnecting", "disconnected"), seen.subList(seen.size() - 4, seen.size()));
        // The last event on the channel is expected to name the xray engine and carry
        // manualDisconnect true.
        Map disconnected = (Map) stream.get(stream.size() - 1);
        assertEquals("xray", disconnected.get("engine"));
        assertEquals(Boolean.TRUE, disconnected.get("manualDisconnect"));
    }

    @Test
    public void revokeEndsSessionWithoutManualFlag() throws Exception {
        XrayVpnService service = connected();
        service.onRevoke();
        settle(service);
        assertEnded(service, List.of("disconnecting", "disconnected", "released"));
        // The default here is true, so the assertion only passes if the broadcast carries manual
        // as false.
        assertFalse(events.get(1).getBooleanExtra("manual", true));
    }

    @Test
    public void failingProbeEndsSession() throws Exception {
        // The health endpoint answers 503, so the first probe at 20 seconds fails.
        probeCode = 503;
        XrayVpnService service = connected();
        advance(service, 20);
        assertEquals(1, probes.get());
        // A failed session is expected to publish error then released, with no disconnecting step.
        assertEnded(service, List.of("error", "released"));
        // The probe fails the session off the main thread, so a last metrics event may follow.
        events.removeIf(e -> "metrics".equals(e.getStringExtra("status")));
        assertEquals("Xray connection lost: the server cannot be reached.", events.get(0).getStringExtra("error"));
    }

    @Test
    public void staleTokensLeaveNewerSessionRunning() throws Exception {
        XrayVpnService service = connected();
        // One below the current token marks each call below as belonging to an older session.
        long stale = service.sessionToken.get() - 1;
        // Removing the scheduled watchdog leaves only the probe run here, so any rescheduling can
        // be seen.
        service.mainHandler.removeCallbacks(service.watchdogTask);
        // The probe request is still sent, but with a stale token it is expected neither to
        // reschedule the watchdog nor to end the session.
        new app.vpn.XrayHealthProbe(probeUrl(), stale, service, service.watchdogTask).run();
        new vpn.SessionStopTask(service, stale, 1).run();
        // A stale stop task and a stale failSession are expected to publish nothing and keep the
        // TUN and core running.
        service.failSession("stale", stale);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, probes.get());
        assertFalse(service.mainHandler.hasCallbacks(service.watchdogTask));
        assertEquals(List.of(), statuses());
        assertNotNull(service.tunInterface);
        assertNotNull(LibXray.running);
    }

    @Test
    public void buildXrayConfigRefusesUnusableConfigsAndForcesIpv4() throws Exception {
        // Each row holds the input, the IP mode and the exact IllegalStateException message
        // expected.
        String[][] cases = {
            {"{}", "automatic", "Xray could not parse this server link."},
            {"{\"outbounds\":[]}", "automatic", "Xray returned no usable route."},
            {"trojan://secret@[2001:db8::1]:443", "ipv4Only", "This server requires IPv6; choose automatic IP mode"},
            {"{\"outbounds\":[{\"protocol\":\"vless\",\"sendThrough\":\"2001:db8::2\",\"settings\":{\"vnext\":[{\"address\":\"example.com\"}]}}]}",
                "ipv4Only", "This server requires an IPv6 source address"},
            {LINK, "ipv6Only", "Unsupported Xray IP selection"},
        };
        for (String[] c : cases) {
            try {
                XrayVpnService.buildXrayConfig(3, c[0], c[1]);
                // fail raises an AssertionError, which the catch below does not take, so a case
                // that builds without throwing fails the test.
                fail(c[2]);
            } catch (IllegalStateException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        // A vmess link wraps base64-encoded JSON with the host, port and id.
        String vmess = "vmess://" + Base64.getEncoder().encodeToString("{\"add\":\"example.com\",\"port\":\"8443\",\"id\":\"5783a3e7\"}".getBytes());
        JSONObject config = new JSONObject(XrayVpnService.buildXrayConfig(3, vmess, "ipv4Only"));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vmess", proxy.getString("protocol"));
        // ipv4Only is expected to force IPv4 in the outbound's sockopt and in DNS queries and to
        // put a block rule first in routing.
        assertEquals("ForceIPv4", proxy.getJSONObject("streamSettings").getJSONObject("sockopt").getString("domainStrategy"));
        assertEquals("UseIPv4", config.getJSONObject("dns").getString("queryStrategy"));
        assertEquals("block", config.getJSONObject("routing").getJSONArray("rules").getJSONObject(0).getString("outboundTag"));
    }
}
