// Stand-in for androidx FragmentManager's logging switch.
package ui;

import android.util.Log;

public final class FragmentRegistry {
    private FragmentRegistry() {
    }

    public static boolean isLoggable(int level) {
        return Log.isLoggable("FragmentManager", level);
    }
}
