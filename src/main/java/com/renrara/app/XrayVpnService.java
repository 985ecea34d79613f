/*
 * Runs an Android VPN service that drives a native Xray core over a TUN interface and reports
 * progress to the app through package-scoped XRAY_EVENT broadcasts. Start and stop intents arrive
 * in onStartCommand, which takes a new sessionToken and hands the work to XrayStartTask or
 * SessionStopTask on a single-thread executor. buildXrayConfig turns a share link into the JSON
 * config through callXray. Every call of onStartCommand or onRevoke takes a new token, and
 * failSession and stopIfCurrent act only for the latest one, so work from a superseded session
 * cannot tear down the current one. All teardown ends in shutdownCore, and the foreground
 * notification's Disconnect action sends the stop intent back to this service.
 */
package com.renrara.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import text.StringChecks;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vpn.NotificationChannelFactory;
import vpn.SessionStopTask;
import app.vpn.TrafficMonitorTask;
import app.vpn.XrayStartTask;

import notification.NotificationAction;
import notification.NotificationBuilder;

import collections.Lists;

import errors.Failures;

/**
 * Implements DialerController so the native core, once registered in onCreate, can call protectFd
 * on the sockets it opens.
 */
public final class XrayVpnService extends VpnService implements DialerController {

    // ── Session lifecycle ─────────────────────────────────────────────────
    public static final int DEFAULT_STATE = 0;

    /**
     * One worker thread, so start and stop tasks run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented by each onStartCommand and onRevoke call; a task carries the value it was given,
     * and a mismatch means a newer request has replaced it.
     */
    public final AtomicLong sessionToken = new AtomicLong();

    // Handler bound to the main looper.
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Owned by this service; teardownTunnel closes it and sets it back to null.
     */
    public ParcelFileDescriptor tunInterface;
    /**
     * Set only after both libraries load and the dialer controller registers; shutdownCore skips
     * the native calls while it is false.
     */
    public boolean nativeReady;
    /**
     * Holds the onCreate load failure, so every later start request fails with this message.
     */
    public String startupError;
    /**
     * A blank or missing probeUrl extra is stored as null.
     */
    public String probeUrl;

    /**
     * Zero means no established connection; onDestroy uses it to decide whether to announce a
     * disconnect.
     */
    public long connectedAt;
    public long bytesDownloaded;
    public long bytesUploaded;
    public int sessionState;

    /**
     * Both monitor tasks are posted on mainHandler, and teardownTunnel and shutdownCore remove
     * both before touching the tunnel.
     */
    public final TrafficMonitorTask watchdogTask = new TrafficMonitorTask(this, 1);
    public final TrafficMonitorTask connectTimeoutTask = new TrafficMonitorTask(this, 0);

    // ── Status events ─────────────────────────────────────────────────────
    public static void broadcastStatus(
            XrayVpnService service,
            String status,
            String error,
            boolean manual,
            long downloaded,
            long uploaded,
            long connectedSince,
            int flags
    ) {
        // Bits in flags select the default value for the matching argument.
        String event_error = (flags & 2) != 0 ? null : error;
        // For example, flags 62 sets bits 2, 4, 8, 16 and 32, giving error null, manual false and
        // all three counters zero, while 60 leaves bit 2 clear and keeps the error.
        boolean event_manual = ((flags & 4) != 0) ? false : manual;
        long event_downloaded = ((flags & 8) != 0) ? 0L : downloaded;
        long event_uploaded = ((flags & 0x10) != 0) ? 0L : uploaded;
        long event_connectedSince = ((flags & 0x20) != 0) ? 0L : connectedSince;

        // setPackage limits delivery to this app; the connectedSince value is sent under the
        // "duration" key.
        service.sendBroadcast(new Intent("com.renrara.app.XRAY_EVENT")
                .setPackage(service.getPackageName())
                .putExtra("status", status)
                .putExtra("error", event_error)
                .putExtra("manual", event_manual)
                .putExtra("downloaded", event_downloaded)
                .putExtra("uploaded", event_uploaded)
                .putExtra("duration", event_connectedSince)
        );
    }

    // ── Native health check ───────────────────────────────────────────────
    public static boolean checkReachable(XrayVpnService service, String str) throws IOException {
        // Redirects are not followed, so a 3xx reply counts as reachable along with any 2xx, and
        // 4xx, 5xx or a timeout after 5 seconds do not.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(str).openConnection();
        try {
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");

            int code = urlConnection.getResponseCode();
            return code >= 200 && code < 400;
        } finally {
            urlConnection.disconnect();
        }
    }

    // ── X-ray API wrappers ────────────────────────────────────────────────
    public static JSONObject callXray(String method, JSONObject payload) throws JSONException {
        // Every core request is wrapped in this envelope, and the core replies with a JSON string
        // that is parsed back.
        JSONObject request = new JSONObject()
                .put("apiVersion", 3)
                .put("method", method)
                .put("payload", payload);
        JSONObject response = new JSONObject(LibXray.invoke(request.toString()));
        if (!response.optBoolean("success")) {
            // A reply without success true becomes an IllegalStateException carrying the core's
            // error text or a generic message.
            throw new IllegalStateException(response.optString("error", "Xray operation failed."));
        }
        JSONObject data = response.optJSONObject("data");
        // A missing data object yields an empty object, so callers can use optJSONArray without a
        // null check.
        return data != null ? data : new JSONObject();
    }

    public static String buildXrayConfig(
            int fd,
            String shareLink,
            String ipMode
    ) throws JSONException {
        JSONObject convertRequest = new JSONObject().put("text", shareLink);
        // The core parses the share link; only the first outbound it returns is used.
        JSONObject converted = callXray("convertShareLinksToXrayJson", convertRequest);
        JSONArray outbounds = converted.optJSONArray("outbounds");
        if (outbounds == null) {
            Failures.fail("Xray could not parse this server link.");
            return null;
        }
        if (outbounds.length() == 0) {
            Failures.fail("Xray returned no usable route.");
            return null;
        }

        // Copied through toString so that edits to the config do not touch the converted array,
        // and retagged "proxy" for the routing rule below.
        JSONObject defaultOutbound = new JSONObject(outbounds.getJSONObject(0).toString())
                .put("tag", "proxy");
        // Builds one TUN inbound bound to the descriptor fd, a proxy, a direct and a block
        // outbound, and a single rule that sends all tunnel traffic to the proxy.
        JSONObject config = new JSONObject()
                .put("env", new JSONObject().put("xray.tun.fd", String.valueOf(fd)))
                .put("log", new JSONObject().put("loglevel", "warning"))
                .put("inbounds", new JSONArray().put(new JSONObject()
                        .put("tag", "tun-in")
                        .put("protocol", "tun")
                        .put("settings", new JSONObject()
                                .put("name", "RenraRa")
                                .put("mtu", 1280))))
                .put("outbounds", new JSONArray()
                        .put(defaultOutbound)
                        .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                        .put(new JSONObject().put("tag", "block").put("protocol", "blackhole")))
                .put("routing", new JSONObject()
                        .put("domainStrategy", "IPIfNonMatch")
                        .put("rules", new JSONArray().put(new JSONObject()
                                .put("type", "field")
                                .put("inboundTag", new JSONArray().put("tun-in"))
                                .put("outboundTag", "proxy"))));
        // Null or "automatic" leaves the config unchanged. Only "ipv4Only" is accepted besides
        // those, and any other value fails.
        if (ipMode != null && !ipMode.equals("automatic")) {
            if (!ipMode.equals("ipv4Only")) {
                Failures.fail("Unsupported Xray IP selection");
                return null;
            }
            // getJSONArray throws JSONException when the outbound has no settings.vnext, so
            // ipv4Only works only for server links the core converts into that shape.
            JSONArray vnext = config
                    .getJSONArray("outbounds")
                    .getJSONObject(0)
                    .getJSONObject("settings")
                    .getJSONArray("vnext");
            for (int i = 0; i < vnext.length(); i++) {
                String host = vnext.getJSONObject(i).getString("address");
                if (StringChecks.isIpv6Address(host)) {
                    Failures.fail("This server requires IPv6; choose automatic IP mode");
                    return null;
                }
            }
            JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
            // optString returns an empty string when sendThrough is absent, and that passes the
            // IPv6 check.
            String sendThrough = outbound.optString("sendThrough");
            if (StringChecks.isIpv6Address(sendThrough)) {
                Failures.fail("This server requires an IPv6 source address");
                return null;
            }
            JSONObject stream = outbound.optJSONObject("streamSettings");
            if (stream == null) {
                stream = new JSONObject();
                outbound.put("streamSettings", stream);
            }
            JSONObject sockopt = stream.optJSONObject("sockopt");
            if (sockopt == null) {
                sockopt = new JSONObject();
                stream.put("sockopt", sockopt);
            }
            // Forces IPv4 for the outbound's own socket, and the DNS block below resolves only A
            // records through the system resolver.
            sockopt.put("domainStrategy", "ForceIPv4");
            config.put("dns", new JSONObject()
                    .put("servers", new JSONArray().put("localhost"))
                    .put("queryStrategy", "UseIPv4"));
            JSONObject routing = config.getJSONObject("routing");
            JSONArray existingRules = routing.getJSONArray("rules");
            // Block all IPv6 traffic from the tunnel before the existing rules apply.
            JSONArray rules = new JSONArray().put(new JSONObject()
                    .put("type", "field")
                    .put("inboundTag", new JSONArray().put("tun-in"))
                    .put("ip", new JSONArray().put("::/0"))
                    .put("outboundTag", "block"));
            // Copying the old rules after the block rule keeps it first, so IPv6 destinations
            // never reach the proxy rule.
            for (int i = 0; i < existingRules.length(); i++) rules.put(existingRules.get(i));
            routing.put("rules", rules);
        }
        return config.toString();
    }

    // ── Android lifecycle ─────────────────────────────────────────────────
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // createNotificationChannel is idempotent; skip on pre-O where it is not needed.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(NotificationChannelFactory.createChannel());
        }
        try {
            // The two libraries load in this order before the controller registers; any Throwable,
            // including a missing library, is caught and kept as startupError.
            System.loadLibrary("xrjni");
            System.loadLibrary("xrshim");
            LibXray.registerDialerController(this);
            nativeReady = true;
        } catch (Throwable throwable) {
            String suppressed = throwable.getMessage();
            startupError = suppressed != null ? suppressed : "Xray native runtime could not start.";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The token is taken before the action is checked, so even an unrecognised intent
        // invalidates the tasks of the previous session.
        final long tok = sessionToken.incrementAndGet();
        String action = intent != null ? intent.getAction() : null;

        if (action == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Hash codes pick the case and equals confirms it; a colliding string breaks out and falls
        // through to stopSelf.
        switch (action.hashCode()) {
            case -1696560572:
                if (!action.equals("com.renrara.app.XRAY_START")) break;
                // A non-null prepare result means the user has not granted VPN access yet.
                if (prepare(this) != null) {
                    failSession("VPN permission required. Tap to connect and allow VPN access.", tok);
                    return START_NOT_STICKY;
                }
                try {
                    startForeground(4203, buildNotification("Connecting…"));
                } catch (SecurityException e) {
                    failSession("Android denied VPN foreground permission. Reopen the app and allow VPN access.", tok);
                    return START_NOT_STICKY;
                }
                // Checked after startForeground, so this failure also goes through failSession,
                // which removes the notification again.
                if (startupError != null) {
                    failSession(startupError, tok);
                    return START_NOT_STICKY;
                }
                String shareLink = intent.getStringExtra("config");
                if (shareLink == null || StringChecks.isBlank(shareLink)) {
                    failSession("Missing Xray configuration.", tok);
                    return START_NOT_STICKY;
                }
                // Reports connecting with every optional field defaulted before the slow work is
                // queued.
                broadcastStatus(this, "connecting", null, false, 0L, 0L, 0L, 62);
                String probe = intent.getStringExtra("probeUrl");
                this.probeUrl = probe != null && !StringChecks.isBlank(probe) ? probe : null;
                List<String> list = intent.getStringArrayListExtra("excludedPackages");
                if (list == null) list = Lists.EMPTY;
                String event_dnsMode = intent.getStringExtra("dnsMode");
                String event_ipMode = intent.getStringExtra("ipMode");
                // The tunnel and core are started off the main thread; the task carries tok so a
                // later request can make it stale.
                executor.execute(new XrayStartTask(this, shareLink, list, tok, event_dnsMode, event_ipMode));
                return START_NOT_STICKY;
            case -1024558656:
                if (!action.equals("com.renrara.app.XRAY_STOP")) break;
                broadcastStatus(this, "disconnecting", null, false, 0L, 0L, 0L, 62);
                // Runs at once on the calling thread, closing the tunnel before the queued stop
                // task gets its turn on the executor.
                teardownTunnel();
                executor.execute(new SessionStopTask(this, tok, 1));
                return START_NOT_STICKY;
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Read before shutdownCore, because teardownTunnel resets connectedAt to zero.
        boolean event_established = connectedAt != 0;
        shutdownCore();
        if (event_established) {
            broadcastStatus(this, "disconnected", null, false, 0L, 0L, 0L, 62);
            sendBroadcast(new Intent("com.renrara.app.XRAY_EVENT")
                    .setPackage(getPackageName()).putExtra("status", "released"));
        }
        // Interrupts any running task and drops queued ones, so nothing is left running after the
        // service is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The system has taken the VPN away, so a new token cancels any start in progress before
        // the stop task runs.
        long tok = sessionToken.incrementAndGet();
        executor.execute(new SessionStopTask(this, tok, 0));
    }

    // ── DialerController ──────────────────────────────────────────────────
    @Override
    public boolean protectFd(long fd) {
        // Narrowed to int for VpnService.protect, which keeps the core's own socket outside the
        // tunnel so its traffic does not loop back in.
        return protect((int) fd);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** Cancels pending tasks and closes the TUN interface. */
    public void teardownTunnel() {
        mainHandler.removeCallbacks(connectTimeoutTask);
        mainHandler.removeCallbacks(watchdogTask);

        // Close errors are ignored so the field and connectedAt are always reset.
        try { if (tunInterface != null) tunInterface.close(); } catch (Throwable ignored) {}
        tunInterface = null;
        connectedAt = 0;
    }

    /**
     * Stops the Xray core, resets DNS and closes the tunnel.
     */
    public void shutdownCore() {
        mainHandler.removeCallbacks(connectTimeoutTask);
        mainHandler.removeCallbacks(watchdogTask);

        if (nativeReady) {
            // Stops the core before DNS is reset and the tunnel closes; each native call swallows
            // its own failure so the rest still run.
            try { callXray("stopXray", new JSONObject()); } catch (Throwable ignored) {}
            try { LibXray.resetDNS(); } catch (Throwable ignored) {}
        }

        teardownTunnel();

        sessionState = DEFAULT_STATE;
    }

    public void failSession(String message, long token) {
        // A stale token returns without side effects, so a late failure from an old start cannot
        // stop a newer session.
        if (token != sessionToken.get()) return;
        shutdownCore();
        // Flags 60 keep the message while manual and the counters default to false and zero;
        // "released" follows the error status.
        broadcastStatus(this, "error", message, false, 0L, 0L, 0L, 60);
        sendBroadcast(new Intent("com.renrara.app.XRAY_EVENT")
                .setPackage(getPackageName())
                .putExtra("status", "released"));
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public void stopIfCurrent(long token, boolean forManualRequest, boolean isFinal) {
        if (token != sessionToken.get()) return;
        // isFinal skips the disconnecting event, for callers that have already sent it.
        if (!isFinal) broadcastStatus(this, "disconnecting", null, false, 0L, 0L, 0L, 62);
        shutdownCore();
        // Flags 58 keep forManualRequest as manual while error and the counters default.
        broadcastStatus(this, "disconnected", null, forManualRequest, 0L, 0L, 0L, 58);
        sendBroadcast(new Intent("com.renrara.app.XRAY_EVENT")
                .setPackage(getPackageName())
                .putExtra("status", "released"));
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ── Notification ──────────────────────────────────────────────────────
    public Notification buildNotification(String subText) {
        // Request code 4204 keeps this stop intent apart from the content intent, which uses
        // request code 0.
        PendingIntent stopIntent = PendingIntent.getService(
                this,
                4204,
                new Intent(this, XrayVpnService.class).setAction("com.renrara.app.XRAY_STOP"),
                201326592
        );

        // The channel id must match the channel onCreate registers on API 26 and later.
        NotificationBuilder builder = new NotificationBuilder(this, "renrara_vpn");
        builder.notification.icon = R.drawable.ic_stat_renrara;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("RenraRa");
        builder.contentText = NotificationBuilder.limitCharSequenceLength(subText);
        builder.setFlag(2, true); // ongoing
        builder.setFlag(8, true); // only alert once
        builder.contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                201326592
        );
        builder.actions.add(new NotificationAction(R.drawable.ic_stat_renrara, "Disconnect", stopIntent));

        return builder.build();
    }
}
