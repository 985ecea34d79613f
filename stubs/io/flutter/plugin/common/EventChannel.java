// Stand-in for Flutter's EventChannel on a messenger.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

import messaging.Messenger;
import messaging.StreamListener;
import transport.MessengerCore;

public final class EventChannel {
    public final Messenger messenger;
    public final String name;

    public EventChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** "listen" hands the listener a sink whose events go to the Dart side, "cancel" ends it. */
    public void setStreamHandler(StreamListener listener) {
        messenger.setHandler(name, (message, reply) -> {
            String method = (String) ((List) MessengerCore.decode(message)).get(0);
            if ("listen".equals(method)) {
                listener.onListen(event -> messenger.send(name, MessengerCore.encode(Arrays.asList("success", event))));
            } else {
                listener.onCancel();
            }
            reply.reply(MessengerCore.encode(Arrays.asList("success", null)));
        });
    }
}
