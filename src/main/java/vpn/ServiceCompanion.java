package vpn;

/**
 * PikoVpnService's companion object; its static state lives on PikoVpnService itself.
 */
public final class ServiceCompanion {
}
