// Stand-in for Flutter's MethodChannel (kind 1) and EventChannel (kind 0) on a messenger.
package g5;

import common.ChannelCall;

import java.util.Arrays;
import java.util.List;

import messaging.CallHandler;
import messaging.EventOutput;
import messaging.Messenger;
import messaging.StreamListener;
import results.CallResult;
import transport.MessengerCore;

public final class i_2 {
    public final Messenger messenger;
    public final String name;
    public final int kind;

    public i_2(Messenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
    }

    /** setMethodCallHandler: each call is answered through a CallResult; a thrown exception answers "error". */
    public void b(CallHandler handler) {
        messenger.setHandler(name, (message, reply) -> {
            List call = (List) MessengerCore.decode(message);
            CallResult result = new CallResult() {
                @Override
                public void success(Object value) {
                    reply.reply(MessengerCore.encode(Arrays.asList("success", value)));
                }

                @Override
                public void error(String code, String errorMessage, Object details) {
                    reply.reply(MessengerCore.encode(Arrays.asList("error", code, errorMessage, details)));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onCall(new ChannelCall((String) call.get(0), call.get(1)), result);
            } catch (Exception error) {
                result.error("error", error.getMessage(), null);
            }
        });
    }

    /** setStreamHandler: "listen" hands the listener a sink whose events go to the Dart side, "cancel" ends it. */
    public void c(StreamListener listener) {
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

    /** invokeMethod towards the Dart side. */
    public void a(String method, Object arguments) {
        messenger.send(name, MessengerCore.encode(Arrays.asList(method, arguments)));
    }
}
