package app.vpn;

import java.io.IOException;

import com.renrara.app.XrayVpnService;

/** The Xray health probe: reachable reschedules the probe in 20 s, unreachable ends the session. */
public final class XrayHealthProbe implements Runnable {
    public final String url;
    public final long token;
    public final XrayVpnService service;
    public final TrafficMonitorTask task;

    public XrayHealthProbe(String url, long token, XrayVpnService service, TrafficMonitorTask task) {
        this.url = url;
        this.token = token;
        this.service = service;
        this.task = task;
    }

    @Override
    public void run() {
        boolean reachable;
        try {
            reachable = XrayVpnService.checkReachable(service, url);
        } catch (IOException e) {
            reachable = false;
        }
        // A probe from an older session neither reschedules nor fails the current one.
        if (token != service.sessionToken.get()) return;
        if (reachable) {
            service.mainHandler.postDelayed(task, 20000L);
        } else {
            service.failSession("Xray connection lost: the server cannot be reached.", token);
        }
    }
}
