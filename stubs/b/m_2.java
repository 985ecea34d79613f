// Stand-in for an API 33 helper: the default ResolveInfoFlags.
package b;

import android.content.pm.PackageManager;

public final class m_2 {
    public static PackageManager.ResolveInfoFlags a() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }
}
