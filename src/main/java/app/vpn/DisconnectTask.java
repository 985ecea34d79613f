/*
 * Runnable used to end an engine session, with two modes. Mode 0 cancels any pending reconnect. If
 * no stop is under way, it stops the service with a "disconnected" status and reposts itself in
 * mode 1 on the main thread. Otherwise it stores the release action as VpnEngineState.listener and
 * asks the backend to set the tunnel DOWN. Any other mode just invokes the release action.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import com.renrara.app.AmneziaEngineService;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;

public final class DisconnectTask implements Runnable {
    public final int mode;
    public final EngineReleaseAction release;

    public DisconnectTask(EngineReleaseAction engineReleaseAction, int mode) {
        this.mode = mode;
        this.release = engineReleaseAction;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                EngineReleaseAction engineReleaseAction = release;
                ScheduledExecutorService scheduledExecutorService = VpnEngineState.scheduler;
                Future future = VpnEngineState.reconnectFuture;
                if (future != null) {
                    // cancel(false) does not interrupt a reconnect that is already running.
                    future.cancel(false);
                }
                VpnEngineState.reconnectFuture = null;
                if (!VpnEngineState.stopping) {
                    AmneziaEngineService amneziaEngineService = VpnEngineState.service;
                    if (amneziaEngineService != null) {
                        // Mask 2 passes a null error and leaves manualDisconnect true.
                        EngineNotifier.stopWithMessage$default(amneziaEngineService, "disconnected", 2);
                    }
                    new Handler(Looper.getMainLooper()).post(new DisconnectTask(engineReleaseAction, 1));
                    return;
                }
                try {
                    VpnEngineState.listener = engineReleaseAction;
                    GoBackend trafficCounter = VpnEngineState.trafficCounter;
                    if (trafficCounter != null) {
                        trafficCounter.setState(VpnEngineState.controller, Tunnel.State.DOWN, null);
                        return;
                    }
                    return;
                } catch (Exception unused) {
                    EngineReleaseAction engineReleaseAction2 = VpnEngineState.listener;
                    if (engineReleaseAction2 != null) {
                        VpnEngineState.listener = null;
                        new Handler(Looper.getMainLooper()).post(new MainThreadTask(11, engineReleaseAction2));
                        return;
                    }
                    return;
                } finally {
                    VpnEngineState.stopping = false;
                    VpnEngineState.disconnect(1, null);
                }
            default:
                release.invoke();
                return;
        }
    }
}
