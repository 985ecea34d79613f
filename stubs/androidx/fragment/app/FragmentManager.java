// Stand-in for androidx FragmentManager: no fragments are hosted.
package androidx.fragment.app;

public final class FragmentManager {
    public Object findFragmentByTag(String tag) {
        return null;
    }
}
