// Stand-in for Firebase Messaging's wakeful-intent helper: c releases the wake lock held for an intent.
package j4;

import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public final class k0 {
    // Wake locks held while an intent is being handled.
    public static final Map<Intent, PowerManager.WakeLock> wakeLocks = new HashMap<>();

    private k0() {
    }

    public static void c(Intent intent) {
        PowerManager.WakeLock wakeLock;
        synchronized (wakeLocks) {
            wakeLock = wakeLocks.remove(intent);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
