// Stand-in for Tink's HMAC variant: APPEND_ZERO MACs the data followed by one zero byte.
package keys;

public enum HmacVariant {
    NONE,
    APPEND_ZERO
}
