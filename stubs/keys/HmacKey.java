// Stand-in for Tink's HMAC key: its parameters, secret key bytes and output prefix.
package keys;

public final class HmacKey {
    public final HmacParameters parameters;
    // Secret key bytes: a holder whose value is an ImmutableBytes.
    public final crypto.hmac.ConfigurableHolder keyData;
    public final bytes.ImmutableBytes outputPrefix;

    public HmacKey(HmacParameters parameters, crypto.hmac.ConfigurableHolder keyData, bytes.ImmutableBytes outputPrefix) {
        this.parameters = parameters;
        this.keyData = keyData;
        this.outputPrefix = outputPrefix;
    }
}
