// Stand-in for Flutter's FlutterFragment; delegate.isFlutterEngineFromHost tells whether the host owns plugin registration.
package io.flutter.embedding.android;

public final class FlutterFragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean isFlutterEngineFromHost;
    }
}
