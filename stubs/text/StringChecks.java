// Stand-in for Kotlin's isBlank, handed on to kotlin-stdlib, and an IPv6 literal check.
package text;

import kotlin.text.StringsKt;

public final class StringChecks {
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** True for an IPv6 literal, with or without brackets or a zone. */
    public static boolean isIpv6Address(String host) {
        if (host == null) {
            return false;
        }
        String address = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        int zone = address.indexOf('%');
        if (zone >= 0) {
            address = address.substring(0, zone);
        }
        return address.indexOf(':') >= 0 && address.matches("[0-9A-Fa-f:.]+");
    }
}
