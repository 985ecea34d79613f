/*
 * Turns broadcasts from the AmneziaWG and Xray engine services into state changes on a shared
 * MainActivity and into status updates for the UI, with the branch fixed by kind at construction.
 * A "released" event arms the activity's connection timeout 5 seconds ahead. A "metrics" event
 * copies the traffic counters into PikoVpnService's static fields and reposts the current status.
 * The other lifecycle statuses update the running state and are published. While a handoff flag is
 * set, disconnected or error events from the engine being replaced are dropped, so they cannot
 * overwrite the new connection's state.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.renrara.app.MainActivity;
import com.renrara.app.PikoVpnService;

import kotlin.jvm.internal.Intrinsics;

public final class EngineEventReceiver extends BroadcastReceiver {
	/**
	 * Selects the handler: 0 for Amnezia events, 1 for Xray events, and any other value forwards
	 * the call to target.
	 */
	public final int kind;
	/**
	 * Cast in each branch, so it must be a MainActivity for kinds 0 and 1.
	 */
	public final Object target;

	public EngineEventReceiver(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (kind) {
			case 0 -> {
				String action = intent != null ? intent.getAction() : null;
				// A null intent or any other action is ignored, and so is a null status.
				if (Intrinsics.areEqual(action, "com.renrara.app.amnezia.EVENT")) {
					String status = intent.getStringExtra("status");
					if (Intrinsics.areEqual(status, "released")) {
						((MainActivity) target).amneziaRunning = false;
						((MainActivity) target).scheduleTimeout(((MainActivity) target).connectionAttempt, SystemClock.elapsedRealtime() + 5000L);
					} else if (Intrinsics.areEqual(status, "metrics")) {
						((MainActivity) target).amneziaMode = false;
						((MainActivity) target).amneziaRunning = true;
						// Missing extras default to 0, so a partial metrics broadcast zeroes the
						// counter it leaves out.
						PikoVpnService.downlinkBytes = intent.getLongExtra("downloaded", 0);
						PikoVpnService.uplinkBytes = intent.getLongExtra("uploaded", 0);
						PikoVpnService.connectedSince = intent.getLongExtra("duration", 0);
						// Reposts the unchanged connectionStatus tagged with this engine, and flag
						// 4 forces manual to false.
						EngineStatusSource.postStatus(PikoVpnService.connectionStatus, null, false, "amneziawg", 4);
					} else if (status != null) {
						// A connecting or connected event ends the handoff window, so later
						// disconnected or error events are accepted again. Only these two statuses
						// mark Amnezia as running; disconnected, error and unknown statuses mark
						// it stopped.
						if (status.equals("connecting") || status.equals("connected")) ((MainActivity) target).amneziaMode = false;
						else if (((MainActivity) target).amneziaMode && (status.equals("disconnected") || status.equals("error"))) {
							Log.i("PikoEngineHandoff", "Ignoring stale Amnezia cleanup event=" + status + " during handoff");
							return;
						}
						((MainActivity) target).amneziaRunning = status.equals("connecting") || status.equals("connected");
						Log.i("PikoEngineHandoff", "Amnezia event=" + status + " active=" + ((MainActivity) target).amneziaRunning + " pending=" + (((MainActivity) target).connectionTag != null));
						TunnelUtils.publishStatus$default(status, intent.getStringExtra("error"), intent.getBooleanExtra("manual", false), null, 8);
					}
				}
			}
			case 1 -> {
				String action = intent != null ? intent.getAction() : null;
				if (Intrinsics.areEqual(action, "com.renrara.app.XRAY_EVENT")) {
					String status = intent.getStringExtra("status");
					// Xray has no running flag to clear, so a release only arms the 5 second
					// timeout for the current attempt.
					if (Intrinsics.areEqual(status, "released")) {
						((MainActivity) target).scheduleTimeout(((MainActivity) target).connectionAttempt, SystemClock.elapsedRealtime() + 5000L);
					} else if (Intrinsics.areEqual(status, "metrics")) {
						((MainActivity) target).xrayMode = false;
						PikoVpnService.downlinkBytes = intent.getLongExtra("downloaded", 0);
						PikoVpnService.uplinkBytes = intent.getLongExtra("uploaded", 0);
						PikoVpnService.connectedSince = intent.getLongExtra("duration", 0);
						EngineStatusSource.postStatus(PikoVpnService.connectionStatus, null, false, "xray", 4);
					} else if (status != null) {
						if (status.equals("connecting") || status.equals("connected")) ((MainActivity) target).xrayMode = false;
						else if (((MainActivity) target).xrayMode && (status.equals("disconnected") || status.equals("error"))) {
							Log.i("PikoEngineHandoff", "Ignoring stale Xray cleanup event=" + status + " during handoff");
							return;
						}
						boolean active = status.equals("connecting") || status.equals("connected");
						// Published with the explicit "xray" engine name, and the manual extra
						// defaults to false.
						TunnelUtils.publishStatus(status, intent.getStringExtra("error"), "xray", intent.getBooleanExtra("manual", false));
					}
				}
			}
			default -> ((a3.o_2) target).k();
		}
	}
}
