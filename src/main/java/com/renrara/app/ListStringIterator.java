package com.renrara.app;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Hands a list of strings to libbox.
 */
public final class ListStringIterator implements StringIterator {
    public final List values;
    public final Iterator iterator;

    public ListStringIterator(List values) {
        this.values = values;
        this.iterator = values.iterator();
    }

    @Override
    public int len() {
        return values.size();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return (String) iterator.next();
    }
}
