// Stand-in for Flutter's renderer: keeps the display listeners added with a and removed with c.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public final class i_2 {
    public final List<Object> listeners = new ArrayList<>();

    public void a(Object listener) {
        listeners.add(listener);
    }

    public void c(Object listener) {
        listeners.remove(listener);
    }
}
