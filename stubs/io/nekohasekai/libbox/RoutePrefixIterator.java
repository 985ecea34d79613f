// Stand-in for libbox's RoutePrefixIterator.
package io.nekohasekai.libbox;

import java.util.Iterator;

/**
 * In this stub it is a final class over a Java Iterator; libbox's RoutePrefixIterator is an
 * interface.
 */
public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> iterator;

    public RoutePrefixIterator(Iterator<RoutePrefix> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public RoutePrefix next() {
        return iterator.next();
    }
}
