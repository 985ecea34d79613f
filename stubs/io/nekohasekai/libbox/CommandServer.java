// Stand-in for libbox's CommandServer: runs a sing-box service from its config, asking the platform for the default
// interface monitor, the local DNS transport and the TUN of the config's tun inbound.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer implements InterfaceUpdateListener {
    public final CommandServerHandler handler;
    public final PlatformInterface platform;
    public boolean monitoring;
    public LocalDNSTransport dnsTransport;
    public int tunFd = -1;
    public String defaultInterfaceName;
    public int defaultInterfaceIndex = -1;
    public int networkResets;
    public boolean closed;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void startOrReloadService(String configContent) throws Exception {
        closeService();
        JSONObject tun = null;
        JSONArray inbounds = new JSONObject(configContent).optJSONArray("inbounds");
        for (int index = 0; inbounds != null && index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.optJSONObject(index);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                tun = inbound;
            }
        }
        platform.startDefaultInterfaceMonitor(this);
        monitoring = true;
        dnsTransport = platform.localDNSTransport();
        if (tun != null) {
            tunFd = platform.openTun(new TunOptions(tun));
        }
    }

    // Drops the service's connections so they are dialed again over the current default interface.
    public void resetNetwork() {
        networkResets++;
    }

    public void closeService() {
        if (monitoring) {
            platform.closeDefaultInterfaceMonitor(this);
        }
        monitoring = false;
        dnsTransport = null;
        tunFd = -1;
    }

    public void close() {
        closeService();
        closed = true;
    }

    @Override
    public void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained) {
        defaultInterfaceName = name;
        defaultInterfaceIndex = index;
    }
}
