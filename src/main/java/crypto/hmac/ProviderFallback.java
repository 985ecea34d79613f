/*
 * Creates an algorithm object by trying named JCE providers in a fixed order, returning the first
 * result the ProviderCall produces without throwing. Mode 0 tries GmsCore_OpenSSL, then
 * AndroidOpenSSL, and falls back to a null-provider lookup. Any other mode also tries Conscrypt
 * and throws when every provider fails.
 */
package crypto.hmac;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;

public final class ProviderFallback implements AlgorithmFactory {
    /**
     * MacSelector passes 0 on Android's java.vendor and 1 when preferred providers are reported;
     * only 0 has its own branch.
     */
    public final int mode;
    public final ProviderCall operation;

    public ProviderFallback(ProviderCall operation, int mode) {
        this.mode = mode;
        this.operation = operation;
    }

    @Override
    public final Object create(String str) throws GeneralSecurityException {
        int i;
        Provider provider;
        String[] providerNames;
        switch (this.mode) {
            case 0:
                providerNames = new String[]{"GmsCore_OpenSSL", "AndroidOpenSSL"};
                ArrayList<Provider> providerList = new ArrayList();
                for (i = 0; i < 2; i++) {
                    // Security.getProvider returns null for an unregistered name, so only
                    // installed providers are tried.
                    provider = Security.getProvider(providerNames[i]);
                    if (provider != null) {
                        providerList.add(provider);
                    }
                }
                i = providerList.size();
                Exception fallbackException = null;
                for (int index = 0; index < i; index++) {
                    Provider candidate = (Provider) providerList.get(index);
                    try {
                        // Any exception, not only GeneralSecurityException, moves on to the next
                        // provider; only the first one is remembered.
                        return this.operation.obtain(str, candidate);
                    } catch (Exception e) {
                        if (fallbackException == null) {
                            fallbackException = e;
                        }
                    }
                }
                // No preferred provider worked, so fall back to the default lookup.
                return this.operation.obtain(str, null);
            default:
                providerNames = new String[]{"GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt"};
                ArrayList providerList2 = new ArrayList();
                for (i = 0; i < 3; i++) {
                    provider = Security.getProvider(providerNames[i]);
                    if (provider != null) {
                        providerList2.add(provider);
                    }
                }
                Iterator iterator = providerList2.iterator();
                fallbackException = null;
                while (iterator.hasNext()) {
                    Provider candidate = (Provider) iterator.next();
                    try {
                        return this.operation.obtain(str, candidate);
                    } catch (Exception e2) {
                        if (fallbackException == null) {
                            fallbackException = e2;
                        }
                    }
                }
                // With no provider installed the cause is null; otherwise it is the first failure,
                // for example GmsCore_OpenSSL's when all three are installed and fail.
                throw new GeneralSecurityException("No good Provider found.", fallbackException);
        }
    }
}
