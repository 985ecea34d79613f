// Stand-in for Flutter's DartExecutor: holds the engine's binary messenger.
package i;

import messaging.Messenger;

public final class j_2 {
    public final Messenger n;

    public j_2(Messenger messenger) {
        this.n = messenger;
    }
}
