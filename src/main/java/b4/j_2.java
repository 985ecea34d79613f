package b4;

import java.util.function.Function;

/**
 * Formats one byte as two lower-case hex digits.
 */
public final class j_2 implements Function<Object, CharSequence> {
    public final int kind;

    public j_2(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence apply(Object value) {
        return String.format("%02x", (Byte) value);
    }
}
