// Stand-in for Flutter's KeyEventChannel: its response handler is told whether the framework handled a key event.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
