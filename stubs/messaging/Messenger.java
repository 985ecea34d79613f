// Stand-in for Flutter's BinaryMessenger.
package messaging;

import java.nio.ByteBuffer;

public interface Messenger {
    void send(String channel, ByteBuffer message);

    void sendWithReply(String channel, ByteBuffer message, Reply reply);

    void setHandler(String channel, MessageHandler handler);

    void setQueuedHandler(String channel, MessageHandler handler, shared.CaseAction queue);

    shared.CaseAction createTaskQueue(QueueOptions options);
}
