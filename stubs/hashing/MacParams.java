// Stand-in for a Tink PRF key: a key shape with its secret key bytes.
package hashing;

public final class MacParams {
    public final KeyShape shape;
    public final crypto.hmac.ConfigurableHolder keyData;

    private MacParams(KeyShape shape, crypto.hmac.ConfigurableHolder keyData) {
        this.shape = shape;
        this.keyData = keyData;
    }

    public static MacParams create(KeyShape shape, crypto.hmac.ConfigurableHolder keyData) {
        return new MacParams(shape, keyData);
    }
}
