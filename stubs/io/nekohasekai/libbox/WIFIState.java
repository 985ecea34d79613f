// Stand-in for libbox's WIFIState: the Wi-Fi state a platform reports.
package io.nekohasekai.libbox;

public final class WIFIState {
}
