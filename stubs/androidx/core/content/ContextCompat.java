// Stand-in for androidx ContextCompat (registerReceiver with export flags, checkSelfPermission).
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Process;

public final class ContextCompat {
    public static final int RECEIVER_NOT_EXPORTED = 4;

    /**
     * Skips the androidx check that exactly one export flag is set.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        context.registerReceiver(receiver, filter, flags);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
