// Stand-in for libbox's StringIterator (sing-box's mobile binding).
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
