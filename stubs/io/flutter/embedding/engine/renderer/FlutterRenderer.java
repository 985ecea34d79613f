// Stand-in for Flutter's FlutterRenderer: keeps the listeners told whether Flutter UI is displayed.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public final class FlutterRenderer {
    public final List<Object> listeners = new ArrayList<>();

    public void addIsDisplayingFlutterUiListener(Object listener) {
        listeners.add(listener);
    }

    public void removeIsDisplayingFlutterUiListener(Object listener) {
        listeners.remove(listener);
    }
}
