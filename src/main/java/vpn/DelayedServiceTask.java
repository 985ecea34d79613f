package vpn;

import android.net.TrafficStats;
import android.os.SystemClock;

import app.vpn.TunnelUtils;
import app.vpn.VpnServiceTask;

import com.renrara.app.PikoVpnService;

/**
 * Kind 0 (retryTask, on startHandler) queues the premium check on the worker. Kind 1
 * (timeoutTask, on monitorHandler) is the session monitor: each second it publishes the traffic
 * since the session started and its duration, and once staleIntervalMs has passed since the last
 * check it posts retryTask. Both stop once monitorStart is 0.
 */
public final class DelayedServiceTask implements Runnable {
    public final PikoVpnService service;
    public final int kind;
    // Traffic counters when the session started.
    public long uploadBase;
    public long downloadBase;

    public DelayedServiceTask(PikoVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (service.monitorStart == 0L) return;
        if (kind == 0) {
            service.workerExecutor.execute(new VpnServiceTask(service, 3));
            return;
        }
        long now = SystemClock.elapsedRealtime();
        TunnelUtils.updateStats(TrafficStats.getTotalTxBytes() - uploadBase, TrafficStats.getTotalRxBytes() - downloadBase,
                (now - service.sessionStartMs) / 1000L);
        if (now - service.trafficCheckpoint >= service.staleIntervalMs) {
            service.trafficCheckpoint = now;
            service.startHandler.post(service.retryTask);
        }
        service.monitorHandler.postDelayed(this, 1000L);
    }
}
