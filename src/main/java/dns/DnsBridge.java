package dns;

import android.net.Network;

import com.renrara.app.PikoVpnService;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves names for the engine on the network the service selected as default, or with the
 * process default while none is selected.
 */
public final class DnsBridge {
    public final PikoVpnService service;
    public final int kind;

    public DnsBridge(PikoVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    public InetAddress[] resolve(String domain) throws UnknownHostException {
        Network network = service.defaultNetwork;
        return network != null ? network.getAllByName(domain) : InetAddress.getAllByName(domain);
    }
}
