// Stand-in for Tink MAC key parameters: shape (a JCA Mac algorithm name), tag size in bytes and variant.
package keys;

public final class MacKeyParameters {
    public final String shape;
    public final int tagSize;
    public final MacKeyMaterialVariant variant;

    public MacKeyParameters(String shape, int tagSize, MacKeyMaterialVariant variant) {
        this.shape = shape;
        this.tagSize = tagSize;
        this.variant = variant;
    }
}
