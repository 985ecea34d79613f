// Stand-in for Tink PRF parameters: the JCA Mac algorithm a key is used with.
package hashing;

public final class KeyShape {
    public final String algorithm;

    private KeyShape(String algorithm) {
        this.algorithm = algorithm;
    }

    public static KeyShape of(String algorithm) {
        return new KeyShape(algorithm);
    }
}
