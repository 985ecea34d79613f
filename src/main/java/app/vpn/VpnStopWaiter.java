/*
 * Polls the activity every 100 ms until the old TUN interface is gone or deadlineMs passes on the
 * elapsedRealtime clock. Once the interface is gone it posts a PendingVpnTask after 500 ms; on
 * timeout it drops the queued connection and publishes an error. Each run first checks the attempt
 * id and the queued tag, so a superseded or cleared attempt ends the polling.
 */
package app.vpn;

import android.os.SystemClock;

import com.renrara.app.MainActivity;

// Waits for the previous VPN interface to go away before starting the queued engine.
public final class VpnStopWaiter implements Runnable {
	public final long sessionId;
	public final MainActivity activity;
	public final long deadlineMs;

	public VpnStopWaiter(long sessionId, MainActivity activity, long deadlineMs) {
		this.sessionId = sessionId;
		this.activity = activity;
		this.deadlineMs = deadlineMs;
	}

	@Override
	public void run() {
		if (sessionId != activity.connectionAttempt || activity.connectionTag == null) return;
		boolean tunActive = activity.hasTunInterface();
		long now = SystemClock.elapsedRealtime();
		VpnStopDecision decision;
		// With deadlineMs 5000 ms ahead, about 50 polls run before the decision becomes STOP.
		if (!tunActive) decision = VpnStopDecision.START;
		else if (now < deadlineMs) decision = VpnStopDecision.WAIT;
		else decision = VpnStopDecision.STOP;
		if (decision == VpnStopDecision.WAIT) {
			// Kept in timeoutTask while waiting, and cleared once a final decision is made.
			activity.timeoutTask = this;
			activity.handler.postDelayed(this, 100);
		} else {
			// On START, the PendingVpnTask checks the attempt and the interface again when it
			// runs.
			activity.timeoutTask = null;
			if (decision == VpnStopDecision.STOP) {
				activity.connectionTag = null;
				activity.connectionConfig = null;
				activity.amneziaMode = false;
				activity.xrayMode = false;
				TunnelUtils.publishStatus("error", "The previous VPN has not stopped. Disconnect and try again.", activity.engineName, false);
			}
			else activity.handler.postDelayed(new PendingVpnTask(activity, sessionId), 500L);
		}
	}
}
