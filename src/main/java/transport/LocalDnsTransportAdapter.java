package transport;

import dns.DnsBridge;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's local DNS transport: answers lookups with the addresses the bridge resolves,
 * keeping only IPv4 for network "ip4" and only IPv6 for "ip6".
 */
public final class LocalDnsTransportAdapter implements LocalDNSTransport {
    public final int kind;
    public final DnsBridge bridge;

    public LocalDnsTransportAdapter(int kind, DnsBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public boolean raw() {
        return false;
    }

    @Override
    public void lookup(ExchangeContext context, String network, String domain) {
        InetAddress[] addresses;
        try {
            addresses = bridge.resolve(domain);
        } catch (UnknownHostException error) {
            // 3 is the DNS NXDOMAIN response code.
            context.errorCode(3);
            return;
        }
        List<String> answers = new ArrayList<>();
        for (InetAddress address : addresses) {
            boolean inet6 = address instanceof Inet6Address;
            if (!network.equals(inet6 ? "ip4" : "ip6")) {
                answers.add(address.getHostAddress());
            }
        }
        context.success(String.join("\n", answers));
    }
}
