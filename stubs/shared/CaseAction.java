// Stand-in for merged library lambdas: 0 the engine's task queue, 11-14 Tink's JCA engine factories (ProviderCall), 27 the wall clock.
package shared;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

public final class CaseAction implements crypto.hmac.ProviderCall {
    public final int kind;

    public CaseAction(int kind) {
        this.kind = kind;
    }

    // Kinds 11 Cipher, 12 Signature, 13 Mac, 14 MessageDigest; a null provider means the default lookup.
    @Override
    public Object obtain(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
        switch (kind) {
            case 11:
                return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
            case 12:
                return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
            case 13:
                return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
            case 14:
                return provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
            default:
                throw new IllegalStateException("kind " + kind + " creates no crypto engine");
        }
    }

    // Kind 27: the wall clock in milliseconds.
    public long e() {
        return System.currentTimeMillis();
    }
}
