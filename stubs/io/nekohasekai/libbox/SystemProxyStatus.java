// Stand-in for libbox's SystemProxyStatus: whether a system proxy is available and enabled.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    public boolean available;
    public boolean enabled;

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
