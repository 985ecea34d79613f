// Stand-in for Kotlin's MatchResult.groupValues: the groups of a regex match ("" for a group that did not take part).
package k6;

import java.util.regex.MatchResult;

public final class c_2 extends t5.c_2 {
    public final MatchResult match;

    public c_2(MatchResult match) {
        this.match = match;
    }

    @Override
    public int b() {
        return match.groupCount() + 1;
    }

    @Override
    public Object get(int index) {
        String group = match.group(index);
        return group != null ? group : "";
    }
}
