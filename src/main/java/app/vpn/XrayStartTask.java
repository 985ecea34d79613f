/*
 * Starts one Xray VPN session. It stops any previous core, then builds and establishes the TUN
 * interface. It converts, tests and runs the Xray config, saves traffic baselines, announces the
 * connection and schedules monitors. The generation passed in is compared with the service's
 * sessionToken after the old core stops and again once the new core runs. If a newer session has
 * begun meanwhile, the task quits, shutting down its own core in the second case. The stage label
 * records the last step begun so a failure can be tagged with it.
 */
package app.vpn;

import android.app.NotificationManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.renrara.app.XrayVpnService;

import config.ConfigParsers;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import libXray.LibXray;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class XrayStartTask implements Runnable {
    public final List disallowedApps;
    public final long generation;
    public final String link;
    public final String configJson;
    public final XrayVpnService service;
    public final String ipSelection;

    public XrayStartTask(XrayVpnService service, String configJson, List disallowedApps, long generation, String link, String ipSelection) {
        this.service = service;
        this.configJson = configJson;
        this.disallowedApps = disallowedApps;
        this.generation = generation;
        this.link = link;
        this.ipSelection = ipSelection;
    }

    @Override
    public final void run() {
        String configJson = this.configJson;
        List disallowedApps = this.disallowedApps;
        long generation = this.generation;
        String link = this.link;
        XrayVpnService xrayVpnService = this.service;
        AtomicLong atomicLong = xrayVpnService.sessionToken;
        String stage = "STOP_PREVIOUS";
        try {
            xrayVpnService.shutdownCore();
            if (generation != atomicLong.get()) {
                return;
            }
            DnsConfig dnsConfig = ConfigParsers.parseDnsConfig(link);
            String dnsServer = dnsConfig.primaryDns;
            String ipSelection = this.ipSelection;
            int ipMode;
            // A null or "automatic" selection gives mode 0 and "ipv4Only" gives mode 1. Any other
            // value throws IllegalArgumentException, which is caught below while the stage is
            // still STOP_PREVIOUS.
            if (ipSelection == null) {
                ipMode = 0;
            } else if (ipSelection.equals("automatic")) {
                ipMode = 0;
            } else {
                if (!ipSelection.equals("ipv4Only")) {
                    throw new IllegalArgumentException("Unsupported Xray IP selection");
                }
                ipMode = 1;
            }
            // The interface gets a /30 IPv4 and a /126 IPv6 address with default routes for both
            // families, so all traffic enters the tunnel, plus the primary DNS server.
            VpnService.Builder builder = xrayVpnService.new Builder().setSession("AcmeVpn Xray").setMtu(1280).addAddress("10.88.0.1", 30).addRoute("0.0.0.0", 0).addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0).addDnsServer(dnsServer);
            if (ipMode == 0) {
                // The secondary DNS is added only in automatic mode.
                builder.addDnsServer(dnsConfig.secondaryDns);
            }
            // LinkedHashSet drops duplicate package names and keeps first-seen order. Names
            // that are blank are skipped. A package that cannot be excluded is ignored so it does
            // not abort the start.
            for (Object packageName : CollectionsKt.toList(new LinkedHashSet(disallowedApps))) {
                if (!text.StringChecks.isBlank((String) packageName)) {
                    try {
                        builder.addDisallowedApplication((String) packageName);
                    } catch (Throwable ignored) {
                        // Packages that cannot be excluded are skipped.
                    }
                }
            }
            stage = "ESTABLISH_TUN";
            ParcelFileDescriptor descriptor = builder.establish();
            // establish() returns null when the app is not prepared as a VPN; here that becomes an
            // IllegalStateException.
            if (descriptor == null) {
                throw new IllegalStateException("Android could not create the VPN interface.");
            }
            xrayVpnService.tunInterface = descriptor;
            stage = "CONVERT_CONFIG";
            String xrayConfig = XrayVpnService.buildXrayConfig(descriptor.getFd(), configJson, ipSelection);
            stage = "SET_DNS";
            LibXray.setDNS(xrayVpnService, dnsServer + ":53");
            stage = "TEST_CONFIG";
            // The config is tested before runXray is called, so a rejected config fails at stage
            // TEST_CONFIG.
            XrayVpnService.callXray("testXray", new JSONObject().put("xrayJson", xrayConfig));
            stage = "RUN_CORE";
            XrayVpnService.callXray("runXray", new JSONObject().put("xrayJson", xrayConfig));
            // A newer session started while this core was coming up, so this core is shut down
            // instead of being announced.
            if (generation != atomicLong.get()) {
                xrayVpnService.shutdownCore();
                return;
            }
            // A nonzero connectedAt is what the metrics and probe tasks check before they act.
            xrayVpnService.connectedAt = SystemClock.elapsedRealtime();
            // TrafficStats returns -1 when per-uid counts are unsupported; clamping to 0 keeps the
            // baselines that later readings subtract from non-negative.
            long uidRxBytes = TrafficStats.getUidRxBytes(xrayVpnService.getApplicationInfo().uid);
            XrayVpnService xrayVpnService2 = this.service;
            if (uidRxBytes < 0) {
                uidRxBytes = 0;
            }
            xrayVpnService2.bytesDownloaded = uidRxBytes;
            long uidTxBytes = TrafficStats.getUidTxBytes(this.service.getApplicationInfo().uid);
            XrayVpnService xrayVpnService3 = this.service;
            if (uidTxBytes < 0) {
                uidTxBytes = 0;
            }
            xrayVpnService3.bytesUploaded = uidTxBytes;
            XrayVpnService.broadcastStatus(xrayVpnService, "connected", null, false, 0L, 0L, 0L, 62);
            stage = "NOTIFY_CONNECTED";
            xrayVpnService.getSystemService(NotificationManager.class).notify(4203, xrayVpnService.buildNotification("Connected"));
            stage = "SCHEDULE_MONITORS";
            XrayVpnService xrayVpnService4 = this.service;
            Handler handler = xrayVpnService4.mainHandler;
            // The connect-timeout task is posted at once, and the watchdog after 20 seconds.
            handler.post(xrayVpnService4.connectTimeoutTask);
            handler.postDelayed(this.service.watchdogTask, 20000L);
        } catch (Throwable th) {
            // Only the QA package logs, and only the stage and the exception group, not the
            // message.
            if (Intrinsics.areEqual(xrayVpnService.getPackageName(), "com.acmevpn.app.qa")) {
                String kind = "OTHER";
                if (th instanceof SecurityException) {
                    kind = "SECURITY";
                } else if (th instanceof IllegalArgumentException) {
                    kind = "ARGUMENT";
                } else if (th instanceof IllegalStateException) {
                    kind = "STATE";
                }
                Log.w("AcmeQaXray", "ACME_QA_XRAY_START_FAILURE stage=" + stage + " kind=" + kind);
            }
            // A start superseded by a newer generation reports nothing; the current one falls back
            // to a generic message when the throwable has none.
            if (generation == atomicLong.get()) {
                String message = th.getMessage();
                xrayVpnService.failSession(message == null ? "Unable to start Xray." : message, generation);
            }
        }
    }
}
