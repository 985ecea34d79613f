/*
 * Process-wide state for the AmneziaWG engine: a single-thread scheduler for reconnect and timeout
 * jobs, the futures of those jobs, and the running service. disconnect cancels both jobs and
 * zeroes the connection start time. It then reports zero traffic and a final status through the
 * service, if one is registered.
 */
package app.vpn;

import com.renrara.app.AmneziaEngineService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.amnezia.awg.backend.GoBackend;

public final class VpnEngineState {
	public static final ScheduledExecutorService scheduler =
		Executors.newSingleThreadScheduledExecutor();
	public static final TunnelUtils controller = new TunnelUtils();
	public static ScheduledFuture reconnectFuture;
	public static ScheduledFuture timeoutFuture;
	public static GoBackend trafficCounter;
	public static EngineReleaseAction listener;
	public static volatile boolean stopping;
	public static volatile boolean restarting;
	public static volatile AmneziaEngineService service;
	public static long connectedSinceMs;

	// Flag bit 1 drops the error message, flag bit 2 marks the stop as not manual.
	public static void disconnect(int flags, String error) {
		if ((flags & 1) != 0) error = null;
		// With flags 3, error becomes null and manual false, so "disconnected" is published; with
		// flags 0 and a message, "error" is published as manual.
		boolean manual = (flags & 2) == 0;
		// cancel(false) lets a job that is already running finish rather than interrupting it.
		if (timeoutFuture != null) timeoutFuture.cancel(false);
		timeoutFuture = null;
		if (reconnectFuture != null) reconnectFuture.cancel(false);
		reconnectFuture = null;
		connectedSinceMs = 0;
		AmneziaEngineService engine = service;
		if (engine != null) engine.publishMetrics(0, 0, 0);
		// Re-read because the volatile reference can change between the two calls.
		engine = service;
		if (engine != null) engine.publishStatus(error == null ? "disconnected" : "error", error, manual);
	}
}
