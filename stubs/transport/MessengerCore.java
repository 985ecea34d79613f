// Stand-in for the Flutter engine's messenger (DartMessenger) with the Dart side played by the caller:
// messages are Java-serialized lists, a method call is [method, arguments], a reply or event is
// ["success", value], ["error", code, message, details] or ["notImplemented"].
package transport;

import common.ChannelCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.MessageHandler;
import messaging.Messenger;
import messaging.QueueOptions;
import messaging.Reply;

public final class MessengerCore implements Messenger {
    /** Handlers the app registered, by channel. */
    public final Map<String, MessageHandler> handlers = new HashMap<>();
    /** Events received by the Dart side, by the channels it listens on. */
    public final Map<String, List<Object>> events = new HashMap<>();
    /** Method calls the app sent to the Dart side. */
    public final List<ChannelCall> sentToDart = new ArrayList<>();

    public static ByteBuffer encode(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(bytes);
            output.writeObject(value);
            output.close();
            return ByteBuffer.wrap(bytes.toByteArray());
        } catch (IOException error) {
            throw new IllegalArgumentException("Message is not serializable", error);
        }
    }

    public static Object decode(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        try {
            byte[] bytes = new byte[message.remaining()];
            message.duplicate().get(bytes);
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (IOException | ClassNotFoundException error) {
            throw new IllegalArgumentException("Message cannot be decoded", error);
        }
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        sendWithReply(channel, message, null);
    }

    /** A message from the app to the Dart side: an event on a listened channel, otherwise a method call. */
    @Override
    public void sendWithReply(String channel, ByteBuffer message, Reply reply) {
        List decoded = (List) decode(message);
        List<Object> received = events.get(channel);
        if (received != null) {
            received.add(decoded.get(1));
        } else {
            sentToDart.add(new ChannelCall((String) decoded.get(0), decoded.get(1)));
        }
        if (reply != null) {
            reply.reply(null);
        }
    }

    @Override
    public void setHandler(String channel, MessageHandler handler) {
        setQueuedHandler(channel, handler, null);
    }

    @Override
    public void setQueuedHandler(String channel, MessageHandler handler, shared.CaseAction queue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public shared.CaseAction createTaskQueue(QueueOptions options) {
        return new shared.CaseAction(0);
    }

    /** The Dart side calls a method; the returned list is filled with the reply envelope when it arrives. */
    public List<Object> invokeFromDart(String channel, String method, Object arguments) {
        List<Object> answer = new ArrayList<>();
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            answer.add("notImplemented");
            return answer;
        }
        handler.onMessage(encode(Arrays.asList(method, arguments)), reply -> {
            Object envelope = decode(reply);
            if (envelope == null) {
                answer.add("notImplemented");
            } else {
                answer.addAll((List) envelope);
            }
        });
        return answer;
    }

    /** The Dart side listens on an event channel; the returned list grows with each event. */
    public List<Object> listenFromDart(String channel) {
        List<Object> received = new ArrayList<>();
        events.put(channel, received);
        invokeFromDart(channel, "listen", null);
        return received;
    }
}
