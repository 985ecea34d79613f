// Stand-in for libbox's InterfaceUpdateListener: told by the platform which interface is the default one.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);
}
