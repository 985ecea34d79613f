// Stand-in for Flutter's GeneratedPluginRegistrant: registers the bundled connectivity plugin's channel.
package io.flutter.plugins;

import android.net.ConnectivityManager;

import crypto.hmac.ConfigurableHolder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import ui.ConnectivityChecker;

public final class GeneratedPluginRegistrant {
    /**
     * Flutter adds each plugin through engine.getPlugins() inside a try/catch; this stub sets one
     * channel directly.
     */
    public static void registerWith(FlutterEngine engine) {
        ConnectivityManager connectivityManager = engine.context.getSystemService(ConnectivityManager.class);
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "dev.fluttercommunity.plus/connectivity")
                .setMethodCallHandler(new ConfigurableHolder(3, new ConnectivityChecker(connectivityManager)));
    }
}
