package crypto.hmac;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Mac;

/**
 * A Mac algorithm name with its key. compute returns the MAC of the data truncated to tagSize
 * bytes, using the calling thread's own keyed Mac.
 */
public final class MacState implements hashing.MacFunction {
    public final String algorithm;
    public final Key key;
    private final MacThreadLocal threadMac;

    public MacState(String algorithm, Key key) {
        this.algorithm = algorithm;
        this.key = key;
        this.threadMac = new MacThreadLocal(this);
    }

    @Override
    public byte[] compute(byte[] data, int tagSize) {
        Mac mac = (Mac) threadMac.get();
        byte[] fullTag = mac.doFinal(data);
        if (tagSize > fullTag.length) {
            throw new IllegalArgumentException("tag size too big, the MAC has " + fullTag.length + " bytes");
        }
        return Arrays.copyOf(fullTag, tagSize);
    }
}
