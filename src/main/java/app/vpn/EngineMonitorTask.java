/*
 * Runnable whose mode picks one small job on the shared VPN engine state. Mode 0 hands a mode-1
 * task to VpnEngineState.scheduler. Mode 1 takes the pending release listener, if any, and runs it
 * on the main thread. Mode 2 reads backend statistics and reports total traffic and elapsed
 * seconds to the service. Mode 3 does nothing, and any other mode only reads a static field.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.renrara.app.AmneziaEngineService;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;

import k.m0_2;

import kotlin.Result;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Statistics;

public final class EngineMonitorTask implements Runnable {
    public final int mode;

    /**
     * The owner is not stored; instances made here always have mode 3, so run() does nothing.
     */
    public EngineMonitorTask(m0_2 owner) {
        this.mode = 3;
    }

    private final void updateSnapshotTask$lambda$1$lambda$0$lambda$0() {
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                VpnEngineState.scheduler.execute(new EngineMonitorTask(1));
                break;
            case 1:
                ScheduledExecutorService scheduledExecutorService = VpnEngineState.scheduler;
                EngineReleaseAction engineReleaseAction = VpnEngineState.listener;
                if (engineReleaseAction != null) {
                    // Clearing the field before posting means a later mode-1 run finds null and
                    // does not post the same action again.
                    VpnEngineState.listener = null;
                    new Handler(Looper.getMainLooper()).post(new MainThreadTask(11, engineReleaseAction));
                    break;
                }
                break;
            case 2:
                GoBackend trafficCounter = VpnEngineState.trafficCounter;
                // A connectedSinceMs of 0 means there is no connected session, so nothing is
                // reported.
                if (trafficCounter != null && VpnEngineState.connectedSinceMs != 0) {
                    Object result;
                    try {
                        result = trafficCounter.getStatistics(VpnEngineState.controller);
                    } catch (Throwable th) {
                        // Any throwable from getStatistics becomes a failure value, which maps to
                        // null below and skips reporting for this run.
                        result = new Result.Failure(th);
                    }
                    Statistics statistics = (Statistics) (!(result instanceof Result.Failure) ? result : null);
                    if (statistics != null) {
                        long elapsedMs = SystemClock.elapsedRealtime() - VpnEngineState.connectedSinceMs;
                        // Elapsed time is clamped at 0 and truncated to whole seconds; for
                        // example, 2,999 ms reports 2 s.
                        if (elapsedMs < 0) {
                            elapsedMs = 0;
                        }
                        long elapsedSeconds = elapsedMs / 1000;
                        AmneziaEngineService amneziaEngineService = VpnEngineState.service;
                        if (amneziaEngineService != null) {
                            Collection values = statistics.stats.values();
                            Iterator it = values.iterator();
                            // received sums rxBytes of every entry and sent sums txBytes; an empty
                            // map reports 0 and 0.
                            long received = 0;
                            while (it.hasNext()) {
                                received += ((Statistics.PeerStats) it.next()).rxBytes;
                            }
                            Collection values2 = statistics.stats.values();
                            Iterator it2 = values2.iterator();
                            long sent = 0;
                            while (it2.hasNext()) {
                                sent += ((Statistics.PeerStats) it2.next()).txBytes;
                            }
                            // Arguments go in the order received, sent, then seconds.
                            amneziaEngineService.reportTraffic(received, sent, elapsedSeconds);
                            break;
                        }
                    }
                }
                break;
            case 3:
                break;
            default:
                int unused = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
        }
    }

    public EngineMonitorTask(int mode) {
        this.mode = mode;
    }
}
