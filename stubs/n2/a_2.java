// Stand-in for Flutter's GeneratedPluginRegistrant: registers the bundled connectivity plugin's channel.
package n2;

import android.net.ConnectivityManager;

import crypto.hmac.ConfigurableHolder;

import ui.ConnectivityChecker;

public final class a_2 {
    public static void d0(w4.c_2 engine) {
        ConnectivityManager connectivityManager = engine.context.getSystemService(ConnectivityManager.class);
        new g5.i_2(engine.c.n, "dev.fluttercommunity.plus/connectivity", 1)
                .b(new ConfigurableHolder(3, new ConnectivityChecker(connectivityManager)));
    }
}
