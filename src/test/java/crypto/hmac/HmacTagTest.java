/*
 * Checks the HMAC tag primitive against the JDK's own HmacSHA256 and tests how provider lookup
 * falls back. Expected tags are built by hand from javax.crypto.Mac: the key's output prefix
 * followed by the MAC truncated to the tag size. The provider test registers a named provider for
 * its duration and removes it in a finally block, so later lookups in the same JVM are unaffected.
 */
package crypto.hmac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import bytes.ImmutableBytes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import keys.HmacKey;
import keys.HmacParameters;
import keys.HmacVariant;

import org.junit.Test;

import util.ByteUtil;

public class HmacTagTest {
    /**
     * Reference MAC over the full 32-byte output, computed independently of the code under test.
     */
    private static byte[] jdkHmacSha256(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    @Test
    public void hmacTagIsPrefixPlusTruncatedJdkMac() throws Exception {
        ConfigurableHolder keyData = ConfigurableHolder.of(32);
        byte[] key = ((ImmutableBytes) keyData.value).toByteArray();
        byte[] prefix = {1, 2, 3, 4, 5};
        byte[] data = "message".getBytes(StandardCharsets.UTF_8);

        // With a 5-byte prefix and a 16-byte tag, compute returns 21 bytes: the prefix, then the
        // first 16 bytes of the 32-byte HMAC.
        TagPrimitive plain = new TagPrimitive(new HmacKey(new HmacParameters("SHA256", 16, HmacVariant.NONE), keyData, ImmutableBytes.copyOf(prefix)));
        assertArrayEquals(ByteUtil.concat(prefix, Arrays.copyOf(jdkHmacSha256(key, data), 16)), plain.compute(data));

        // APPEND_ZERO MACs the data followed by one zero byte, while the prefix stays unchanged.
        TagPrimitive appendZero = new TagPrimitive(new HmacKey(new HmacParameters("SHA256", 16, HmacVariant.APPEND_ZERO), keyData, ImmutableBytes.copyOf(prefix)));
        byte[] dataAndZero = ByteUtil.concat(data, new byte[]{0});
        assertArrayEquals(ByteUtil.concat(prefix, Arrays.copyOf(jdkHmacSha256(key, dataAndZero), 16)), appendZero.compute(data));
    }

    @Test
    public void tagSizeUnderTenIsRefused() throws Exception {
        MacState state = new MacState("HmacSHA256", new SecretKeySpec(new byte[32], "HMAC"));
        // Tags shorter than 10 bytes are refused at construction; 10 is the smallest size accepted
        // and yields exactly 10 bytes, with no prefix here.
        assertThrows(InvalidAlgorithmParameterException.class, () -> new TagPrimitive(state, 9));
        assertEquals(10, new TagPrimitive(state, 10).compute(new byte[3]).length);
    }

    @Test
    public void providerFallbackModes() throws Exception {
        List<Provider> tried = new ArrayList<>();
        // The stub records each provider it is asked about and succeeds only for the null default
        // lookup, returning the algorithm name as its result.
        ProviderCall call = (algorithm, provider) -> {
            tried.add(provider);
            if (provider != null) {
                throw new NoSuchAlgorithmException("not in " + provider.getName());
            }
            return algorithm;
        };
        Provider named = new Provider("AndroidOpenSSL", "1", "test") {
        };
        Security.addProvider(named);
        try {
            // Mode 0: the named providers fail, so the default lookup (null) answers.
            assertEquals("HmacSHA256", new ProviderFallback(call, 0).create("HmacSHA256"));
            assertEquals(Arrays.asList(named, null), tried);
            // Mode 1 never uses the default lookup; the first provider's failure is the cause.
            GeneralSecurityException failure = assertThrows(GeneralSecurityException.class, () -> new ProviderFallback(call, 1).create("HmacSHA256"));
            assertEquals("No good Provider found.", failure.getMessage());
            assertEquals("not in AndroidOpenSSL", failure.getCause().getMessage());
            // The first two entries belong to the mode 0 run, so only the later ones show which
            // providers mode 1 tried.
            assertFalse(tried.subList(2, tried.size()).contains(null));
        } finally {
            // Removing by name undoes the registration even when an assertion above fails.
            Security.removeProvider("AndroidOpenSSL");
        }
    }
}
