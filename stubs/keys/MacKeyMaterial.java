// Stand-in for a Tink MAC key of another format: parameters, secret key bytes and output prefix.
package keys;

public final class MacKeyMaterial {
    public final MacKeyParameters parameters;
    // Secret key bytes: a holder whose value is an ImmutableBytes.
    public final crypto.hmac.ConfigurableHolder keyData;
    public final bytes.ImmutableBytes outputPrefix;

    public MacKeyMaterial(MacKeyParameters parameters, crypto.hmac.ConfigurableHolder keyData, bytes.ImmutableBytes outputPrefix) {
        this.parameters = parameters;
        this.keyData = keyData;
        this.outputPrefix = outputPrefix;
    }
}
