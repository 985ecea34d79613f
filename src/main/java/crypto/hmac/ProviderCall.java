package crypto.hmac;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.NoSuchPaddingException;

/**
 * Gets one kind of crypto engine for an algorithm from a provider; a null provider means the
 * default provider lookup.
 */
public interface ProviderCall {
    Object obtain(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException;
}
