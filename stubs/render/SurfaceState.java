// Stand-in for the state of a Flutter render surface: its view, current renderer and display listener.
package render;

import android.view.View;

public final class SurfaceState {
    public final View view;
    public final Object displayListener;
    public io.flutter.embedding.engine.renderer.FlutterRenderer renderer;

    public SurfaceState(View view, Object displayListener) {
        this.view = view;
        this.displayListener = displayListener;
    }
}
