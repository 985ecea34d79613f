// Stand-in for Flutter's MethodChannel on a messenger.
package io.flutter.plugin.common;

import common.ChannelCall;

import java.util.Arrays;
import java.util.List;

import messaging.CallHandler;
import messaging.Messenger;
import results.CallResult;
import transport.MessengerCore;

public final class MethodChannel {
    public final Messenger messenger;
    public final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Each call is answered through a CallResult; a thrown exception answers "error". */
    public void setMethodCallHandler(CallHandler handler) {
        // A null handler still installs this wrapper, so calls answer "error"; Flutter clears the
        // channel instead.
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
                // Flutter puts the stack trace in details; this stub sends null.
                result.error("error", error.getMessage(), null);
            }
        });
    }

    /** Calls a method on the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, MessengerCore.encode(Arrays.asList(method, arguments)));
    }
}
