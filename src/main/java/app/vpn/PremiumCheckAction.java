/*
 * Outcome of the premium license check; only DISCONNECT makes VpnServiceTask stop the service.
 */
package app.vpn;

public enum PremiumCheckAction {
	KEEP,
	DISCONNECT,
	RETRY,
}
