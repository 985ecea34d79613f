package vpn;

/**
 * What PikoVpnService.onStartCommand does with an intent.
 */
public enum VpnCommand {
    START,
    STOP,
    REJECT_MISSING_CONFIG,
    RESET_DISCONNECTED,
}
