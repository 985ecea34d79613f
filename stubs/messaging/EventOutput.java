// Stand-in for Flutter's EventChannel.EventSink.
package messaging;

public interface EventOutput {
    void success(Object event);
}
