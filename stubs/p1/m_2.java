// Stand-in for datatransport's log response: reads the JSON reply and its nextRequestWaitMillis (a).
package p1;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class m_2 {
    public final long a;

    public m_2(long a) {
        this.a = a;
    }

    public static m_2 a(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line);
        }
        try {
            // A reply without nextRequestWaitMillis gives 0 here, whereas datatransport's
            // LogResponse throws IOException.
            return new m_2(new JSONObject(text.toString()).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException e) {
            throw new IOException("Malformed log response", e);
        }
    }
}
