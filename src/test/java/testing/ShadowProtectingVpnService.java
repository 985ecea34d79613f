package testing;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/** The host cannot mark a UDP socket as outside the VPN (an Android-only call); it has no VPN to escape. */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
