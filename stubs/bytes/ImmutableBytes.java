// Stand-in for Tink's immutable byte sequence (copies in and out).
package bytes;

import java.util.Arrays;

public final class ImmutableBytes {
    private final byte[] data;

    private ImmutableBytes(byte[] data) {
        this.data = data;
    }

    public static ImmutableBytes copyOf(byte[] data) {
        return new ImmutableBytes(Arrays.copyOf(data, data.length));
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, data.length);
    }
}
