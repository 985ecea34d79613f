package crypto.hmac;

import java.security.GeneralSecurityException;

/**
 * Creates a crypto engine (Mac, Cipher, ...) for an algorithm name.
 */
public interface AlgorithmFactory {
    Object create(String algorithm) throws GeneralSecurityException;
}
