// Stand-in for libbox's BridgeOptions: options of a platform bridge.
package io.nekohasekai.libbox;

public final class BridgeOptions {
}
