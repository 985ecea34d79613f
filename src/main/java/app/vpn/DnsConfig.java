package app.vpn;

/** The tunnel's DNS servers: the primary (IPv4) one is always used, the secondary (IPv6) one only in automatic IP mode. */
public final class DnsConfig {
    public final String primaryDns;
    public final String secondaryDns;

    public DnsConfig(String primaryDns, String secondaryDns) {
        this.primaryDns = primaryDns;
        this.secondaryDns = secondaryDns;
    }
}
