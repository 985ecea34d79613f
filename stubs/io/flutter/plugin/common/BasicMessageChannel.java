// Stand-in for Flutter's BasicMessageChannel: its Reply is told the answer to a message.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply {
        void reply(Object reply);
    }
}
