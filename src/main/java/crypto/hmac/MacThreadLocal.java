/*
 * Gives each thread its own Mac, created through MacSelector.secondary for the state's algorithm
 * and keyed on that thread's first get.
 */
package crypto.hmac;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

public final class MacThreadLocal extends ThreadLocal {
    public final MacState state;

    public MacThreadLocal(MacState state) {
        this.state = state;
    }

    @Override
    public final Object initialValue() {
        try {
            MacState macState = this.state;
            Mac mac = (Mac) MacSelector.secondary.implementation.create(macState.algorithm);
            mac.init(macState.key);
            return mac;
        } catch (GeneralSecurityException exception) {
            // Checked lookup or key failures become unchecked, so ThreadLocal.get throws
            // IllegalStateException.
            throw new IllegalStateException(exception);
        }
    }
}
