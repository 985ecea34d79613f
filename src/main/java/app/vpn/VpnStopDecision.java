package app.vpn;

/**
 * What VpnStopWaiter does next: start the queued engine, poll again, or give up.
 */
public enum VpnStopDecision {
    START,
    WAIT,
    STOP,
}
