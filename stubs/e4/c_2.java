// Stand-in for Firebase's persisted installation: the file (o) that caches the installation ID.
package e4;

import java.io.File;

public final class c_2 {
    private final File file;

    public c_2(File file) {
        this.file = file;
    }

    public File o() {
        return file;
    }
}
