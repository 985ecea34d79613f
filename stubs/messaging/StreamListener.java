// Stand-in for Flutter's EventChannel.StreamHandler.
package messaging;

public interface StreamListener {
    void onListen(EventOutput sink);

    void onCancel();
}
