package vpn;

/**
 * Outcome of the VPN consent screen; MainActivity relies on this order.
 */
public enum VpnPermissionDecision {
    START,
    DENY,
}
