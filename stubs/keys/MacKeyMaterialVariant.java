// Stand-in for a Tink MAC key variant: APPEND_ZERO MACs the data followed by one zero byte.
package keys;

public enum MacKeyMaterialVariant {
    NONE,
    APPEND_ZERO
}
