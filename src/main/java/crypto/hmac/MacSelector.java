/*
 * Decides, for each ProviderCall, how algorithm objects are looked up. When PlatformInfo reports
 * preferred providers it uses ProviderFallback mode 1, on Android's java.vendor mode 0, and
 * otherwise a ConfigurableHolder that asks with a null provider.
 */
package crypto.hmac;

public final class MacSelector {
    public static final MacSelector primary = new MacSelector(new shared.CaseAction(11));
    /**
     * MacThreadLocal creates its Mac instances through this selector.
     */
    public static final MacSelector secondary = new MacSelector(new shared.CaseAction(13));
    public final AlgorithmFactory implementation;

    static {
        new MacSelector(new shared.CaseAction(14));
        new MacSelector(new general.CaseHandler(13));
        new MacSelector(new general.CaseHandler(11));
        new MacSelector(new general.CaseHandler(12));
        new MacSelector(new shared.CaseAction(12));
    }

    public MacSelector(ProviderCall operation) {
        if (platform.PlatformInfo.hasPreferredProviders()) {
            this.implementation = new ProviderFallback(operation, 1);
        } else if ("The Android Project".equals(System.getProperty("java.vendor"))) {
            this.implementation = new ProviderFallback(operation, 0);
        } else {
            this.implementation = new ConfigurableHolder(0, operation);
        }
    }
}
