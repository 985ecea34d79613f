// Stand-in for Flutter's DartExecutor: holds the engine's binary messenger.
package io.flutter.embedding.engine.dart;

import messaging.Messenger;

public final class DartExecutor {
    public final Messenger binaryMessenger;

    public DartExecutor(Messenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public Messenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
