/*
 * A Runnable with two jobs chosen by its constructor: mode 0 starts the engine queued on a
 * MainActivity once the previous VPN has released, and mode 1 finishes a PikoVpnService stop. Both
 * compare sessionId with a live counter, connectionAttempt or startGeneration, and do nothing when
 * a newer attempt has begun. This makes delayed posts from superseded attempts harmless.
 */
package app.vpn;

import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.renrara.app.AmneziaEngineService;
import com.renrara.app.Api26Helpers;
import com.renrara.app.MainActivity;
import com.renrara.app.PikoVpnService;
import com.renrara.app.XrayVpnService;

import java.util.ArrayList;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PendingVpnTask implements Runnable {
	public final int mode;
	public final long sessionId;
	public final ContextWrapper service;

	public PendingVpnTask(long sessionId, PikoVpnService service) {
		mode = 1;
		this.sessionId = sessionId;
		this.service = service;
	}

	public PendingVpnTask(MainActivity activity, long sessionId) {
		mode = 0;
		service = activity;
		this.sessionId = sessionId;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0 -> {
				MainActivity activity = (MainActivity) service;
				// Stale task: a newer connection attempt has replaced this one.
				if (sessionId != activity.connectionAttempt) return;
				String tag = activity.connectionTag;
				VpnAccessContext config = activity.connectionConfig;
				// Nothing is queued, or an earlier run already used the queue.
				if (tag == null || config == null) return;
				// Another TUN interface is still present, so the queue is dropped and an error is
				// shown instead of starting a second VPN.
				if (activity.hasTunInterface()) {
					activity.connectionTag = null;
					activity.connectionConfig = null;
					activity.amneziaMode = false;
					activity.xrayMode = false;
					TunnelUtils.publishStatus("error", "Another VPN is active. Disconnect it and try again.", activity.engineName, false);
					return;
				}
				String engine = activity.engineName;
				// The queue is cleared before starting, so a repeated run of this task finds
				// nothing and cannot start the engine twice.
				activity.connectionTag = null;
				activity.connectionConfig = null;
				Log.i("PikoEngineHandoff", "Starting queued " + engine + " after previous VpnService release");
				if (Intrinsics.areEqual(engine, "amneziawg")) {
					activity.amneziaRunning = true;
					// PikoVpnService is told to stop before the Amnezia service connects with the
					// queued config carried in tag.
					activity.startService(new Intent(activity, PikoVpnService.class).setAction("com.renrara.app.vpn.STOP"));
					activity.startService(new Intent(activity, AmneziaEngineService.class).setAction("com.renrara.app.amnezia.CONNECT").putExtra("config", tag));
				} else if (Intrinsics.areEqual(engine, "xray")) {
					activity.startService(new Intent(activity, PikoVpnService.class).setAction("com.renrara.app.vpn.STOP"));
					// trimEnd strips every trailing slash before "/health" is added, so "base//"
					// becomes "base/health".
					Api26Helpers.startForegroundService(activity, new Intent(activity, XrayVpnService.class).setAction("com.renrara.app.XRAY_START").putExtra("config", tag).putExtra("dnsMode", config.dnsMode).putExtra("ipMode", config.ipMode).putExtra("probeUrl", StringsKt.trimEnd(config.apiBaseUrl, '/') + "/health").putStringArrayListExtra("excludedPackages", new ArrayList<>(config.excludedPackages)));
				} else {
					// Any other engine name starts PikoVpnService, and a null expiresAtMs is sent
					// as -1.
					Api26Helpers.startForegroundService(activity, new Intent(activity, PikoVpnService.class).setAction("com.renrara.app.vpn.START").putExtra("config", tag).putExtra("hwid", config.hwid).putExtra("licenseKey", config.licenseKey).putExtra("isPremium", config.isPremium).putExtra("apiBaseUrl", config.apiBaseUrl).putExtra("expiresAtMs", config.expiresAtMs != null ? config.expiresAtMs : -1L));
				}
			}
			default -> {
				long sessionId = this.sessionId;
				PikoVpnService service = (PikoVpnService) this.service;
				// The generation is checked before and after the reset, so a start that bumps
				// startGeneration during resetState keeps the service alive instead of reaching
				// stopSelf.
				if (sessionId != service.startGeneration.get()) return;
				service.resetState();
				service.excludedPackages = SetsKt.emptySet();
				if (sessionId != service.startGeneration.get()) return;
				service.stopSelf();
			}
		}
	}
}
