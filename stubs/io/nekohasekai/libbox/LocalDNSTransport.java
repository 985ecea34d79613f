// Stand-in for libbox's LocalDNSTransport: name lookups the engine hands to the platform's resolver.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void lookup(ExchangeContext context, String network, String domain) throws Exception;
}
