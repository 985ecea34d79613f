// Stand-in for Tink's random byte source (SecureRandom).
package common;

import java.security.SecureRandom;

public final class ByteGenerator {
    /**
     * Uses one shared SecureRandom; Tink keeps one per thread.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private ByteGenerator() {
    }

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
