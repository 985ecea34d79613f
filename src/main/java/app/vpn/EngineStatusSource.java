/*
 * Bridges engine status to a UI event stream. onListen stores the sink and sends a snapshot of the
 * current status at once, and onCancel clears it. postStatus hops to the main thread through a
 * StatusDispatchTask that reads the sink only when it runs, so events posted with no listener are
 * dropped.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import com.renrara.app.PikoVpnService;

public final class EngineStatusSource implements messaging.StreamListener {
	/**
	 * Volatile because the stream callbacks write it while tasks on the main looper read it.
	 */
	public volatile messaging.EventOutput sink;

	// Flag bit 4 resets manual to false, flag bit 8 selects the "singbox" engine name.
	public static void postStatus(String status, String errorMessage, boolean manual, String engineName, int flags) {
		// The relay is chosen when the task is posted, not when it runs.
		EngineStatusSource relay = PikoVpnService.statusSource;
		if ((flags & 4) != 0) manual = false;
		if ((flags & 8) != 0) engineName = "singbox";
		new Handler(Looper.getMainLooper()).post(new StatusDispatchTask(relay, status, errorMessage, manual, engineName));
	}

	@Override
	public void onListen(messaging.EventOutput sink) {
		this.sink = sink;
		sink.success(TunnelUtils.buildStatusMap(PikoVpnService.connectionStatus, null, PikoVpnService.engineName, false));
	}

	@Override
	public void onCancel() { sink = null; }
}
