package com.renrara.app;

import kotlin.jvm.functions.Function1;

/**
 * Formats one byte as two lower-case hex digits.
 */
public final class HexByteFormatter implements Function1<Object, CharSequence> {
    @Override
    public CharSequence invoke(Object value) {
        return String.format("%02x", (Byte) value);
    }
}
