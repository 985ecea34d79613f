// Stand-in for androidx.lifecycle's LifecycleOwner (only the type is used).
package androidx.lifecycle;

public interface LifecycleOwner {
}
