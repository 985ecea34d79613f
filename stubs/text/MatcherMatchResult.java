// Stand-in for Kotlin's MatcherMatchResult (private to kotlin-stdlib): the group values of a java.util.regex match.
package text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public final class MatcherMatchResult {
    public final java.util.regex.MatchResult match;

    public MatcherMatchResult(Matcher matcher, CharSequence input) {
        this.match = matcher.toMatchResult();
    }

    /** The match's group values, the whole match first; "" for a group that did not take part. */
    public List<String> getGroupValues() {
        List<String> values = new ArrayList<>();
        for (int index = 0; index <= match.groupCount(); index++) {
            String group = match.group(index);
            values.add(group != null ? group : "");
        }
        return values;
    }
}
