// Stand-in for Flutter's BinaryMessenger.BinaryReply.
package messaging;

import java.nio.ByteBuffer;

public interface Reply {
    void reply(ByteBuffer message);
}
