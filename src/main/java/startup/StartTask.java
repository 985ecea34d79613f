package startup;

import android.app.NotificationManager;
import android.net.TrafficStats;
import android.os.SystemClock;

import app.vpn.TunnelUtils;

import com.renrara.app.PikoVpnService;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;

/**
 * The sing-box start queued by START on the service's worker. A newer start or stop makes the
 * generation stale, and then this task closes what it opened and leaves the service to the newer command.
 */
public final class StartTask implements Runnable {
    public final long generation;
    public final PikoVpnService service;
    public final String config;

    public StartTask(long generation, PikoVpnService service, String config) {
        this.generation = generation;
        this.service = service;
        this.config = config;
    }

    @Override
    public void run() {
        if (generation != service.startGeneration.get()) return;
        Throwable failure = null;
        CommandServer server = null;
        try {
            server = Libbox.newCommandServer(service, service);
            service.commandServer = server;
            server.startOrReloadService(config);
        } catch (Throwable error) {
            failure = error;
        }
        if (generation != service.startGeneration.get()) {
            // Overtaken during the start: its engine and TUN are closed, whether it started or failed.
            if (server != null && service.commandServer == server) service.resetState();
            return;
        }
        if (failure != null) {
            TunnelUtils.publishSingboxStatus$default(4, "error", failure.getMessage(), false);
            service.resetState();
            service.stopForeground(1);
            service.stopSelf();
            return;
        }
        // The monitor publishes traffic and duration from here on; the premium check runs now and
        // then every staleIntervalMs.
        service.sessionStartMs = SystemClock.elapsedRealtime();
        service.monitorStart = service.sessionStartMs;
        service.trafficCheckpoint = service.sessionStartMs;
        service.timeoutTask.uploadBase = TrafficStats.getTotalTxBytes();
        service.timeoutTask.downloadBase = TrafficStats.getTotalRxBytes();
        service.monitorHandler.post(service.timeoutTask);
        service.startHandler.post(service.retryTask);
        TunnelUtils.publishSingboxStatus$default(6, "connected", null, false);
        service.getSystemService(NotificationManager.class).notify(1101, service.buildNotification("Connected"));
    }
}
