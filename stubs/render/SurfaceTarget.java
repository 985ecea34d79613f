// Stand-in for Flutter's RenderSurface: a view that a renderer draws into.
package render;

public interface SurfaceTarget {
    void attach(io.flutter.embedding.engine.renderer.FlutterRenderer renderer);

    void detach();

    void resume();
}
