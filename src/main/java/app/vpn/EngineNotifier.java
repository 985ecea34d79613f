package app.vpn;

import com.renrara.app.AmneziaEngineService;

public interface EngineNotifier {
    // Bit 2 drops the error message, bit 4 clears the manual-disconnect flag.
    static void stopWithMessage$default(EngineNotifier engineNotifier, String status, int mask) {
        // Without bit 2 the error is the fixed missing-configuration message. The receiver must be
        // an AmneziaEngineService, or the cast throws.
        String error = (mask & 2) != 0 ? null : "Missing AmneziaWG configuration.";
        boolean manualDisconnect = (mask & 4) == 0;
        ((AmneziaEngineService) engineNotifier).stopWithMessage(status, error, manualDisconnect);
    }
}
