// Stand-in for libbox's NetworkInterface: one interface as the platform describes it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public StringIterator addresses;
    public int flags;
    public int type;
    public StringIterator dnsServer;
    public boolean metered;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
