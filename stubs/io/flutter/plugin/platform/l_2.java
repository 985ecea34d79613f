// Stand-in for two merged Kotlin classes: a regex MatchResult (groups through O()) and a libbox StringIterator over a list.
package io.flutter.plugin.platform;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public final class l_2 implements StringIterator {
    public final Object value;
    public final Iterator iterator;

    public l_2(Matcher matcher, CharSequence input) {
        this.value = matcher.toMatchResult();
        this.iterator = null;
    }

    public l_2(List values) {
        this.value = values;
        this.iterator = values.iterator();
    }

    /** The match's group values, the whole match first. */
    public List O() {
        return new k6.c_2((java.util.regex.MatchResult) value);
    }

    @Override
    public int len() {
        return ((List) value).size();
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
