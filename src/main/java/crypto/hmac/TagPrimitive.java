package crypto.hmac;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Output is the prefix followed by the MAC truncated to tagSize. For example, a 5-byte prefix with
 * tagSize 16 gives 21 bytes.
 */
public final class TagPrimitive implements primitives.TagComputer {
  public final hashing.MacFunction mac;

  public final int tagSize;

  public final byte[] prefix;

  public final byte[] variantBytes;

  public TagPrimitive(MacState macState,
      int tagSize)
      throws InvalidAlgorithmParameterException {
    mac = macState;
    this.tagSize = tagSize;
    prefix = new byte[0];
    variantBytes = new byte[0];
    if (tagSize < 10) {
      throw new InvalidAlgorithmParameterException("tag size too small, need at least 10 bytes");
    }
    // Computes once so that an unusable configuration fails here.
    mac.compute(new byte[0], tagSize);
  }

  public TagPrimitive(keys.MacKeyMaterial macKeyFormat) {
    hashing.MacFunction created = util.ByteUtil.createMac(hashing.MacParams.create(
      hashing.KeyShape.of(macKeyFormat.parameters.shape),
      macKeyFormat.keyData));
    this.mac = created;
    this.tagSize = macKeyFormat.parameters.tagSize;
    this.prefix = macKeyFormat.outputPrefix.toByteArray();
    // APPEND_ZERO appends one zero byte to the data before the MAC is computed. Copying keeps the
    // shared ZERO_BYTE array from being handed out.
    if (macKeyFormat.parameters.variant.equals(keys.MacKeyMaterialVariant.APPEND_ZERO)) {
      this.variantBytes = Arrays.copyOf(ZERO_BYTE, 1);
    } else {
      this.variantBytes = new byte[0];
    }
  }

  public TagPrimitive(keys.HmacKey hmacKey) {
    // The algorithm name is "HMAC" plus the hash name, for example "HMACSHA256" for hashName
    // "SHA256". This path checks no minimum tag size.
    this.mac = new MacState("HMAC" + hmacKey.parameters.hashName, new SecretKeySpec(((bytes.ImmutableBytes) hmacKey.keyData.value).toByteArray(), "HMAC"));
    int i = hmacKey.parameters.tagSize;
    this.tagSize = i;
    this.prefix = hmacKey.outputPrefix.toByteArray();
    if (hmacKey.parameters.variant.equals(keys.HmacVariant.APPEND_ZERO)) {
      this.variantBytes = Arrays.copyOf(ZERO_BYTE, 1);
    } else {
      this.variantBytes = new byte[0];
    }
  }

  /**
   * Computes the tag for {@code data}: the prefix followed by the truncated MAC, where the
   * variant bytes, if any, are appended to the data before the MAC is computed.
   *
   * @param data The data to be tagged
   * @return The tag
   */
  @Override
  public byte[] compute(final byte[] data) {
    // Variant bytes change only the MAC input, never the output length.
    if (variantBytes.length > 0) {
      return util.ByteUtil.concat(
          prefix,
          mac.compute(util.ByteUtil.concat(data, variantBytes), tagSize));
    } else {
      return util.ByteUtil.concat(prefix, mac.compute(data, tagSize));
    }
  }

  /**
   * Must stay unmodified; the constructors copy it rather than share it.
   */
  public static final byte[] ZERO_BYTE = new byte[]{0};
}
