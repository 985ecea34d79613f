// Stand-in for libbox's TunOptions: the TUN a sing-box tun inbound asks the platform to open.
package io.nekohasekai.libbox;

import com.renrara.app.ListStringIterator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final JSONObject inbound;
    private final List<String> addresses;
    private final List<String> routes;
    private final List<String> dnsServers = new ArrayList<>();

    public TunOptions(JSONObject inbound) throws Exception {
        this.inbound = inbound;
        this.addresses = strings("address");
        this.routes = strings("route_address");
        // auto_route without route_address routes everything of each address family the tun has.
        if (routes.isEmpty() && getAutoRoute()) {
            for (String address : addresses) {
                String route = address.contains(":") ? "::/0" : "0.0.0.0/0";
                if (!routes.contains(route)) {
                    routes.add(route);
                }
            }
        }
        // The engine answers DNS inside the tun on the address after its first IPv4 address.
        RoutePrefixIterator inet4 = getInet4Address();
        if (inet4.hasNext()) {
            byte[] bytes = InetAddress.getByName(inet4.next().address()).getAddress();
            bytes[3]++;
            dnsServers.add(InetAddress.getByAddress(bytes).getHostAddress());
        }
    }

    // A key may hold one string or an array of strings.
    private List<String> strings(String key) {
        List<String> values = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        if (array == null && inbound.has(key)) {
            array = new JSONArray().put(inbound.optString(key));
        }
        for (int index = 0; array != null && index < array.length(); index++) {
            values.add(array.optString(index));
        }
        return values;
    }

    private static RoutePrefixIterator prefixes(List<String> cidrs, boolean inet6) {
        List<RoutePrefix> result = new ArrayList<>();
        for (String cidr : cidrs) {
            if (cidr.contains(":") == inet6) {
                String[] parts = cidr.split("/", 2);
                result.add(new RoutePrefix(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : inet6 ? 128 : 32));
            }
        }
        return new RoutePrefixIterator(result.iterator());
    }

    public int getMTU() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route");
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes(addresses, false);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes(addresses, true);
    }

    /**
     * Route ranges here are only route_address or the auto_route defaults; route_exclude_address
     * is not subtracted, as sing-box does when it builds route ranges.
     */
    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes(routes, false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes(routes, true);
    }

    public StringIterator getDNSServerAddress() {
        return new ListStringIterator(dnsServers);
    }

    public StringIterator getIncludePackage() {
        return new ListStringIterator(strings("include_package"));
    }

    public StringIterator getExcludePackage() {
        return new ListStringIterator(strings("exclude_package"));
    }
}
