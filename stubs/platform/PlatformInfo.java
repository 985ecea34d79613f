// Stand-in for Tink's FIPS-only switch: when set, crypto engines come only from the named providers.
package platform;

public final class PlatformInfo {
    public static boolean preferredProvidersOnly;

    private PlatformInfo() {
    }

    public static boolean hasPreferredProviders() {
        return preferredProvidersOnly;
    }
}
