package com.renrara.app;

import java.util.function.Function;

/**
 * Formats one byte as two lower-case hex digits.
 */
public final class HexByteFormatter implements Function<Object, CharSequence> {
    public final int kind;

    public HexByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence apply(Object value) {
        return String.format("%02x", (Byte) value);
    }
}
