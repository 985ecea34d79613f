/*
 * Runnable with two modes over an XrayVpnService. Mode 0 is a one-second metrics loop: it
 * broadcasts traffic since connection and reposts itself on the main handler while connectedAt is
 * nonzero. Other modes launch an XrayHealthProbe on the service executor when connected and a
 * probe URL is set.
 */
package app.vpn;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.renrara.app.XrayVpnService;

public final class TrafficMonitorTask implements Runnable {
    public final int mode;
    public final XrayVpnService service;

    public TrafficMonitorTask(XrayVpnService xrayVpnService, int mode) {
        this.mode = mode;
        this.service = xrayVpnService;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                XrayVpnService xrayVpnService = service;
                // Once connectedAt is 0 the task is not reposted, which ends the loop.
                if (xrayVpnService.connectedAt != 0) {
                    // Counts are the current per-uid totals minus the baselines saved at connect,
                    // clamped at 0; for example, 5,000,000 now minus 4,200,000 reports 800,000.
                    long uidRxBytes = TrafficStats.getUidRxBytes(xrayVpnService.getApplicationInfo().uid) - service.bytesDownloaded;
                    if (uidRxBytes < 0) {
                        uidRxBytes = 0;
                    }
                    long uidTxBytes = TrafficStats.getUidTxBytes(service.getApplicationInfo().uid) - service.bytesUploaded;
                    if (uidTxBytes < 0) {
                        uidTxBytes = 0;
                    }
                    XrayVpnService.broadcastStatus(service, "metrics", null, false, uidRxBytes, uidTxBytes, (SystemClock.elapsedRealtime() - service.connectedAt) / 1000, 6);
                    service.mainHandler.postDelayed(this, 1000L);
                    break;
                }
                break;
            default:
                XrayVpnService xrayVpnService2 = service;
                long token = xrayVpnService2.sessionToken.get();
                String probeUrl = xrayVpnService2.probeUrl;
                if (xrayVpnService2.connectedAt != 0 && probeUrl != null) {
                    xrayVpnService2.executor.execute(new XrayHealthProbe(probeUrl, token, xrayVpnService2, this));
                    break;
                }
                break;
        }
    }
}
