// Stand-in for Firebase's JSON value encoder: writes an object as JSON to a writer (b), per its encoder configuration.
package y3;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

public final class e_2 {
    public final Writer b;
    private final JsonWriter json;
    private final Map<Class<?>, Function<Object, Object>> objectEncoders;
    private final Map<Class<?>, Function<Object, String>> valueEncoders;
    private final Function<Object, Object> fallbackEncoder;
    private final boolean ignoreNullValues;

    public e_2(Writer b, Map<Class<?>, Function<Object, Object>> objectEncoders, Map<Class<?>, Function<Object, String>> valueEncoders,
      Function<Object, Object> fallbackEncoder, boolean ignoreNullValues) {
        this.b = b;
        this.json = new JsonWriter(b);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    // Writes a value.
    public void f(Object value) throws IOException {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof String) {
            json.value((String) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Map) {
            json.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null && ignoreNullValues) {
                    continue;
                }
                // Keys go through String.valueOf here, while Firebase's encoder accepts only
                // String map keys and throws EncodingException for any other key.
                json.name(String.valueOf(entry.getKey()));
                f(entry.getValue());
            }
            json.endObject();
        } else if (value instanceof Iterable) {
            json.beginArray();
            for (Object element : (Iterable<?>) value) {
                f(element);
            }
            json.endArray();
        } else if (objectEncoders.containsKey(value.getClass())) {
            f(objectEncoders.get(value.getClass()).apply(value));
        } else if (valueEncoders.containsKey(value.getClass())) {
            json.value(valueEncoders.get(value.getClass()).apply(value));
        } else if (fallbackEncoder != null) {
            f(fallbackEncoder.apply(value));
        } else {
            throw new w3.b_2("No encoder for " + value.getClass().getName());
        }
    }

    // Finishes the document, flushing what was written to the writer.
    public void h() throws IOException {
        json.flush();
    }
}
