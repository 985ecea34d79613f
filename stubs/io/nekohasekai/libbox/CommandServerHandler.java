// Stand-in for libbox's CommandServerHandler: what the command server asks of the app's service.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled);

    void writeDebugMessage(String message);
}
