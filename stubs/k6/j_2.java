// Stand-in for Kotlin's string functions.
package k6;

import java.util.Arrays;
import java.util.List;

public final class j_2 {
    /** trim(): whitespace removed at both ends. */
    public static CharSequence n0(CharSequence text) {
        return text.toString().strip();
    }

    /** trimEnd(ch). */
    public static String o0(String text, char trailing) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == trailing) {
            end--;
        }
        return text.substring(0, end);
    }

    /** substringBefore(ch): the whole text when ch is absent. */
    public static String l0(String text, char delimiter) {
        int index = text.indexOf(delimiter);
        return index < 0 ? text : text.substring(0, index);
    }

    /** equals(other, ignoreCase = true), null-safe. */
    public static boolean f0(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /** contains(other, ignoreCase). */
    public static boolean d0(CharSequence text, CharSequence other, boolean ignoreCase) {
        return ignoreCase ? g0(0, text, other.toString(), true) >= 0 : text.toString().contains(other);
    }

    /** indexOf(other, startIndex, ignoreCase). */
    public static int g0(int start, CharSequence text, String other, boolean ignoreCase) {
        String source = text.toString();
        for (int index = Math.max(start, 0); index + other.length() <= source.length(); index++) {
            if (source.regionMatches(ignoreCase, index, other, 0, other.length())) {
                return index;
            }
        }
        return -1;
    }

    /** toIntOrNull(). */
    public static Integer m0(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    /** lines(): split on \r\n, \n or \r. */
    public static List j0(String text) {
        return Arrays.asList(text.split("\r\n|\n|\r", -1));
    }
}
