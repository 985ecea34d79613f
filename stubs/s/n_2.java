// Stand-in for androidx NotificationManagerCompat; a is the platform manager.
package s;

import android.app.NotificationManager;
import android.content.Context;

public final class n_2 {
    public final NotificationManager a;

    public n_2(Context context) {
        this.a = context.getSystemService(NotificationManager.class);
    }
}
