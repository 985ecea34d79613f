package config;

import app.vpn.DnsConfig;

public final class ConfigParsers {
    private ConfigParsers() {}

    /** Null and "automatic" give the default resolvers; any other mode throws, like an unknown IP selection. */
    public static DnsConfig parseDnsConfig(String dnsMode) {
        if (dnsMode == null || dnsMode.equals("automatic")) {
            return new DnsConfig("1.1.1.1", "2606:4700:4700::1111");
        }
        throw new IllegalArgumentException("Unsupported DNS mode");
    }
}
