// Stand-in for libbox's NeighborUpdateListener: receives neighbor table updates from the platform.
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
