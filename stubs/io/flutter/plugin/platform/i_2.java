// Stand-in for an API 29 helper: marks a VPN as not metered.
package io.flutter.plugin.platform;

import android.net.VpnService;

public final class i_2 {
    public static void l(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
