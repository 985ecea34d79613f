/*
 * Function0 that reports a released engine and stops the service. It sends a broadcast limited to
 * this app's own package with status "released", then calls stopSelfResult with the stored start
 * id, which stops the service only if that id is the latest start request.
 */
package app.vpn;

import android.content.Intent;

import com.renrara.app.AmneziaEngineService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EngineReleaseAction implements Function0 {
    public final AmneziaEngineService service;
    public final int stopId;

    public EngineReleaseAction(AmneziaEngineService service, int stopId) {
        this.service = service;
        this.stopId = stopId;
    }

    @Override
    public final Object invoke() {
        Intent intent = new Intent("com.renrara.app.amnezia.EVENT");
        AmneziaEngineService amneziaEngineService = this.service;
        intent.setPackage(amneziaEngineService.getPackageName());
        intent.putExtra("status", "released");
        amneziaEngineService.sendBroadcast(intent);
        amneziaEngineService.stopSelfResult(this.stopId);
        return Unit.INSTANCE;
    }
}
