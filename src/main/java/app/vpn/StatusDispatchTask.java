/*
 * Carries one status event to the main thread. Its fields are fixed when it is posted, but the
 * relay's sink is read only at run time, so an event whose listener cancelled in between is
 * dropped instead of sent.
 */
package app.vpn;

public final class StatusDispatchTask implements Runnable {
	public final EngineStatusSource relay;
	public final String status;
	public final String errorMessage;
	public final boolean manual;
	public final String engineName;

	public StatusDispatchTask(EngineStatusSource relay, String status, String errorMessage, boolean manual, String engineName) {
		this.relay = relay;
		this.status = status;
		this.errorMessage = errorMessage;
		this.manual = manual;
		this.engineName = engineName;
	}

	@Override
	public void run() {
		messaging.EventOutput sink = relay.sink;
		if (sink != null) sink.success(TunnelUtils.buildStatusMap(status, errorMessage, engineName, manual));
	}
}
