// Stand-in for libXray's DialerController (gomobile binding): the app protects the core's sockets from the tunnel.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
