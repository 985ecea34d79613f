// Stand-in for Tink's HMAC parameters: hash name (e.g. "SHA256"), tag size in bytes and variant.
package keys;

public final class HmacParameters {
    public final String hashName;
    public final int tagSize;
    public final HmacVariant variant;

    public HmacParameters(String hashName, int tagSize, HmacVariant variant) {
        this.hashName = hashName;
        this.tagSize = tagSize;
        this.variant = variant;
    }
}
