// Stand-in for Flutter's FlutterEngine: a messenger, no Dart VM (the Dart side is played by the caller).
package w4;

import android.content.Context;

import crypto.hmac.ConfigurableHolder;

import transport.MessengerCore;

public final class c_2 {
    public final Context context;
    public final i.j_2 c;

    public c_2(Context context) {
        this.context = context;
        this.c = new i.j_2(new ConfigurableHolder(10, new MessengerCore()));
    }
}
