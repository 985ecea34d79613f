// Stand-in for merged library lambdas: 11-13 Tink's JCA engine factories (ProviderCall), 26 the monotonic clock.
package general;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.KeyAgreement;

public final class CaseHandler implements crypto.hmac.ProviderCall {
    public final int kind;

    public CaseHandler(int kind) {
        this.kind = kind;
    }

    // Kinds 11 KeyAgreement, 12 KeyPairGenerator, 13 KeyFactory; a null provider means the default lookup.
    @Override
    public Object obtain(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        switch (kind) {
            case 11:
                return provider == null ? KeyAgreement.getInstance(algorithm) : KeyAgreement.getInstance(algorithm, provider);
            case 12:
                return provider == null ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, provider);
            case 13:
                return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
            default:
                throw new IllegalStateException("kind " + kind + " creates no crypto engine");
        }
    }
}
