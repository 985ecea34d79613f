/*
 * Static helpers around the connection status kept in PikoVpnService's static fields. The status
 * publishers write connectionStatus and engineName there and forward to EngineStatusSource, either
 * directly or through a StatusDispatchTask posted to the main looper. updateStats stores the byte
 * and duration counters that buildStatusMap reads back. normalizeWireGuardConfig fills in default
 * config lines, and handleTunnelState reacts to backend tunnel state changes through
 * VpnEngineState.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import com.renrara.app.PikoVpnService;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.amnezia.awg.backend.Tunnel;

import text.MatcherMatchResult;

public final class TunnelUtils {
    public static final void updateStats(long uploadBytes, long downloadBytes, long durationSeconds) {
        // Upload goes to uplinkBytes, download to downlinkBytes and duration to connectedSince;
        // the current status and engine are then reposted with the new counters.
        PikoVpnService.uplinkBytes = uploadBytes;
        PikoVpnService.downlinkBytes = downloadBytes;
        PikoVpnService.connectedSince = durationSeconds;
        EngineStatusSource.postStatus(PikoVpnService.connectionStatus, null, false, PikoVpnService.engineName, 4);
    }

    // Appends default MTU and PersistentKeepalive lines to sections that lack them.
    public static String normalizeWireGuardConfig(String config) {
        List lines = StringsKt.lines(config);
        ArrayList arrayList = new ArrayList();
        boolean inInterface = false;
        boolean hasMtu = false;
        boolean inPeer = false;
        boolean hasKeepalive = false;
        for (String line : (List<String>) lines) {
            // Matches a line that is only a bracketed name with optional surrounding spaces, such
            // as " [Peer] ", and captures the name.
            Pattern pattern = Pattern.compile("^\\s*\\[([^]]+)]\\s*$");
            Matcher matcher = pattern.matcher(line);
            MatcherMatchResult sectionMatch;
            if (!matcher.matches()) {
                sectionMatch = null;
            } else {
                sectionMatch = new MatcherMatchResult(matcher, line);
            }
            if (sectionMatch != null) {
                // Missing defaults are added before the next header, so they land at the end of
                // their own section. For "[Interface]", "PrivateKey = a", "[Peer]", "PublicKey =
                // b", the MTU line goes after the private key and the keepalive line after the
                // public key.
                if (inInterface && !hasMtu) {
                    arrayList.add("MTU = 1280");
                }
                if (inPeer && !hasKeepalive) {
                    arrayList.add("PersistentKeepalive = 25");
                }
                // Names compare case-insensitively; any other section sets both flags false and
                // gets no defaults.
                inInterface = StringsKt.equals(sectionMatch.getGroupValues().get(1), "Interface", true);
                inPeer = StringsKt.equals(sectionMatch.getGroupValues().get(1), "Peer", true);
                hasMtu = false;
                hasKeepalive = false;
            } else if (inInterface && StringsKt.equals(StringsKt.trim(StringsKt.substringBefore(line, '=', line)).toString(), "MTU", true)) {
                hasMtu = true;
            } else if (inPeer && StringsKt.equals(StringsKt.trim(StringsKt.substringBefore(line, '=', line)).toString(), "PersistentKeepalive", true)) {
                hasKeepalive = true;
            }
            arrayList.add(line);
        }
        if (inInterface && !hasMtu) {
            arrayList.add("MTU = 1280");
        }
        if (inPeer && !hasKeepalive) {
            arrayList.add("PersistentKeepalive = 25");
        }
        // Lines are rejoined with "\n" and no limit, so original CR or CRLF endings come out as
        // LF.
        return CollectionsKt.joinToString(arrayList, "\n", "", "", -1, "...", null);
    }

    /**
     * Only ordinal 0 acts, ordinals 1 and 2 are ignored, and any other ordinal throws
     * NoWhenBranchMatchedException.
     */
    public static void handleTunnelState(Tunnel.State tunnelState) {
        int ordinal = tunnelState.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                return;
            }
            return;
        }
        // A state-0 change while restarting only clears the flag; otherwise the session is ended
        // with disconnect(3, null).
        if (VpnEngineState.restarting) {
            ScheduledExecutorService scheduledExecutorService = VpnEngineState.scheduler;
            VpnEngineState.restarting = false;
        } else {
            VpnEngineState.disconnect(3, null);
        }
    }

    public static void publishStatus(String status, String error, String engine, boolean manualDisconnect) {
        PikoVpnService.connectionStatus = status;
        PikoVpnService.engineName = engine;
        EngineStatusSource engineStatusSource = PikoVpnService.statusSource;
        // The fields are written at once, but the dispatch to the status source runs later on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new StatusDispatchTask(engineStatusSource, status, error, manualDisconnect, engine));
    }

    /**
     * Mask bit 2 nulls the error, bit 4 forces manualDisconnect false and bit 8 sets the engine to
     * "amneziawg"; mask 10 gives a null error with engine "amneziawg".
     */
    public static void publishStatus$default(String status, String error, boolean manualDisconnect, String engine, int mask) {
        if ((mask & 2) != 0) {
            error = null;
        }
        if ((mask & 8) != 0) {
            engine = "amneziawg";
        }
        if ((mask & 4) != 0) {
            manualDisconnect = false;
        }
        publishStatus(status, error, engine, manualDisconnect);
    }

    public static Map buildStatusMap(String status, String error, String engine, boolean manualDisconnect) {
        return MapsKt.mapOf(new Pair("status", status), new Pair("engine", engine), new Pair("error", error), new Pair("manualDisconnect", Boolean.valueOf(manualDisconnect)), new Pair("downloadedBytes", Long.valueOf(PikoVpnService.downlinkBytes)), new Pair("uploadedBytes", Long.valueOf(PikoVpnService.uplinkBytes)), new Pair("durationSeconds", Long.valueOf(PikoVpnService.connectedSince)));
    }

    /**
     * Uses the same bits 2 and 4 as publishStatus$default and fixes the engine to "singbox". It
     * calls EngineStatusSource.postStatus directly rather than posting to the main thread.
     */
    public static void publishSingboxStatus$default(int mask, String status, String error, boolean manualDisconnect) {
        if ((mask & 2) != 0) {
            error = null;
        }
        if ((mask & 4) != 0) {
            manualDisconnect = false;
        }
        PikoVpnService.connectionStatus = status;
        PikoVpnService.engineName = "singbox";
        EngineStatusSource.postStatus(status, error, manualDisconnect, null, 8);
    }
}
