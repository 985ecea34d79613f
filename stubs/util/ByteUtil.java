// Stand-in for Tink's byte helpers (concatenation) and PRF-based MAC creation, through the app's MacState.
package util;

import javax.crypto.spec.SecretKeySpec;

public final class ByteUtil {
    private ByteUtil() {
    }

    public static byte[] concat(byte[]... parts) {
        // The sum is not checked here; Tink's concat throws GeneralSecurityException when the
        // total length would pass Integer.MAX_VALUE.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    public static hashing.MacFunction createMac(hashing.MacParams params) {
        String algorithm = params.shape.algorithm;
        return new crypto.hmac.MacState(algorithm, new SecretKeySpec(((bytes.ImmutableBytes) params.keyData.value).toByteArray(), algorithm));
    }
}
