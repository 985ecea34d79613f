package vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The channel of the ongoing VPN notification of every engine.
 */
public final class NotificationChannelFactory {
    public static NotificationChannel createChannel() {
        NotificationChannel channel = new NotificationChannel("renrara_vpn", "VPN connection", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }
}
