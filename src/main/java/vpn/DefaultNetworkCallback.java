package vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.renrara.app.PikoVpnService;

/**
 * Records what the system reports about each network in the service's three maps and posts
 * clearTask, which picks the default network again from them. The callbacks arrive on
 * routeHandler's thread, the only thread that touches the maps.
 */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final PikoVpnService service;

    public DefaultNetworkCallback(int kind, PikoVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.availableSinceByNetwork.put(network, SystemClock.elapsedRealtime());
        service.routeHandler.post(service.clearTask);
        // A Wi-Fi counts as settled 3 s after it appeared, so the choice is made again then.
        service.routeHandler.postDelayed(service.clearTask, 3000L);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        service.capabilitiesByNetwork.put(network, capabilities);
        service.routeHandler.post(service.clearTask);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        service.linkPropertiesByNetwork.put(network, linkProperties);
        service.routeHandler.post(service.clearTask);
    }

    @Override
    public void onLost(Network network) {
        service.capabilitiesByNetwork.remove(network);
        service.linkPropertiesByNetwork.remove(network);
        service.availableSinceByNetwork.remove(network);
        service.routeHandler.post(service.clearTask);
    }
}
