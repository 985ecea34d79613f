// Stand-in for libbox's PlatformInterface: the hooks the sing-box engine calls on the host platform.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.SocketException;

public interface PlatformInterface {
    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd);

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    WIFIState readWIFIState();

    void clearDNSCache();

    void sendNotification(Notification notification);

    LocalDNSTransport localDNSTransport();

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    void registerMyInterface(String name);

    int openTun(TunOptions options) throws IOException;

    String readSystemSSHHostKey();

    String lookupSFTPServer();

    int connectSSHAgent();

    ShellSession openShellSession(PlatformUser user, String term, StringIterator env, String workingDir, int port, int backend);

    void checkPlatformShell();

    BridgeSession createBridge(BridgeOptions options);

    void triggerNativeCrash();

    PlatformUser lookupUser(String name);

    boolean usePlatformShell();

    boolean usePlatformBridge();

    String tailscaleHostname();

    void cancelNotification(String identifier, int typeID);

    boolean includeAllNetworks();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces() throws SocketException;
}
