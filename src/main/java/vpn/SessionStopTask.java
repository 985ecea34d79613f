package vpn;

import com.renrara.app.XrayVpnService;

/** Kind 1: XRAY_STOP, which already announced "disconnecting"; kind 0: onRevoke, not a manual stop. */
public final class SessionStopTask implements Runnable {
    public final XrayVpnService service;
    public final long token;
    public final int kind;

    public SessionStopTask(XrayVpnService service, long token, int kind) {
        this.service = service;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            service.stopIfCurrent(token, true, true);
        } else {
            service.stopIfCurrent(token, false, false);
        }
    }
}
