// Stand-in for Flutter's FlutterEngine: a messenger, no Dart VM (the Dart side is played by the caller).
package io.flutter.embedding.engine;

import android.content.Context;

import crypto.hmac.ConfigurableHolder;

import io.flutter.embedding.engine.dart.DartExecutor;

import transport.MessengerCore;

public final class FlutterEngine {
    public final Context context;
    public final DartExecutor dartExecutor;

    public FlutterEngine(Context context) {
        this.context = context;
        this.dartExecutor = new DartExecutor(new ConfigurableHolder(10, new MessengerCore()));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
