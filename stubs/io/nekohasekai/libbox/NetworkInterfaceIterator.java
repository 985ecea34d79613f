// Stand-in for libbox's NetworkInterfaceIterator: the platform's network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
