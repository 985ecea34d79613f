// Stand-in for Tink's byte helpers (concatenation) and PRF-based MAC creation over JCA Mac.
package util;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ByteUtil {
    private ByteUtil() {
    }

    public static byte[] concat(byte[]... parts) {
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
        SecretKeySpec key = new SecretKeySpec(((bytes.ImmutableBytes) params.keyData.value).toByteArray(), algorithm);
        return (data, tagSize) -> {
            try {
                Mac mac = Mac.getInstance(algorithm);
                mac.init(key);
                return Arrays.copyOf(mac.doFinal(data), tagSize);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
