// Stand-in for libXray's LibXray (gomobile binding of the Xray core): JSON calls, DNS and dialer hooks.
package libXray;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike libXray, which runs the Xray core, this stub only keeps state in static fields: runXray
 * records the config text without proxying any traffic, and the dialer and DNS server that setDNS
 * and registerDialerController store are never read here.
 */
public final class LibXray {
    public static DialerController dialer;
    public static String dnsServer;
    /** The config the core runs, or null when stopped. */
    public static volatile String running;

    private LibXray() {}

    /** Answers {"method", "payload"} with {"success":true,"data":{}} or {"success":false,"error":"..."}. */
    public static synchronized String invoke(String json) {
        try {
            JSONObject request = new JSONObject(json);
            JSONObject payload = request.optJSONObject("payload");
            JSONObject data = new JSONObject();
            switch (request.getString("method")) {
                case "convertShareLinksToXrayJson":
                    data = convert(payload.getString("text").trim());
                    break;
                case "testXray":
                    check(payload.getString("xrayJson"));
                    break;
                case "runXray":
                    if (running != null) throw new IllegalStateException("Xray is already running.");
                    check(payload.getString("xrayJson"));
                    running = payload.getString("xrayJson");
                    break;
                case "stopXray":
                    running = null;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown method " + request.getString("method"));
            }
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (Exception e) {
            try {
                return new JSONObject().put("success", false).put("error", String.valueOf(e.getMessage())).toString();
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    public static void setDNS(DialerController controller, String server) {
        dialer = controller;
        dnsServer = server;
    }

    public static void resetDNS() {
        dnsServer = null;
    }

    public static void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    /** An Xray JSON config passes as it is; otherwise each whitespace-separated share link becomes one outbound. */
    private static JSONObject convert(String text) throws JSONException {
        if (text.startsWith("{")) return new JSONObject(text);
        JSONArray outbounds = new JSONArray();
        for (String link : text.split("\\s+")) {
            if (!link.isEmpty()) outbounds.put(outbound(link));
        }
        return new JSONObject().put("outbounds", outbounds);
    }

    /**
     * Only vmess, vless and trojan links are read, and only host, port and credentials; query
     * parameters such as transport, security or server name are dropped, whereas libXray's
     * converter carries them into the outbound.
     */
    private static JSONObject outbound(String link) throws JSONException {
        String scheme = link.contains("://") ? link.substring(0, link.indexOf("://")) : "";
        JSONObject user = new JSONObject();
        String host;
        int port;
        if (scheme.equals("vmess")) {
            JSONObject vmess = new JSONObject(new String(Base64.getMimeDecoder().decode(link.substring(8)), StandardCharsets.UTF_8));
            host = vmess.getString("add");
            port = Integer.parseInt(vmess.get("port").toString());
            user.put("id", vmess.getString("id")).put("alterId", vmess.optInt("aid")).put("security", vmess.optString("scy", "auto"));
        } else if (scheme.equals("vless") || scheme.equals("trojan")) {
            URI uri = URI.create(link);
            host = uri.getHost();
            port = uri.getPort();
            if (host == null || port < 0 || uri.getUserInfo() == null) throw new IllegalArgumentException("Invalid " + scheme + " link.");
            if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
            if (scheme.equals("vless")) user.put("id", uri.getUserInfo()).put("encryption", "none");
            else user.put("password", uri.getUserInfo());
        } else {
            throw new IllegalArgumentException("Unsupported share link: " + scheme);
        }
        JSONObject server = new JSONObject().put("address", host).put("port", port).put("users", new JSONArray().put(user));
        return new JSONObject().put("protocol", scheme).put("settings", new JSONObject().put("vnext", new JSONArray().put(server)));
    }

    /** A config is valid when it is JSON with outbounds that name a protocol and rules that point at known outbound tags. */
    private static void check(String xrayJson) throws JSONException {
        // Xray loads the whole config, while this check looks only at outbound protocols and rule
        // tags.
        JSONObject config = new JSONObject(xrayJson);
        JSONArray outbounds = config.getJSONArray("outbounds");
        if (outbounds.length() == 0) throw new IllegalArgumentException("Config has no outbounds.");
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < outbounds.length(); i++) {
            outbounds.getJSONObject(i).getString("protocol");
            tags.add(outbounds.getJSONObject(i).optString("tag"));
        }
        JSONObject routing = config.optJSONObject("routing");
        JSONArray rules = routing == null ? new JSONArray() : routing.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            String tag = rules.getJSONObject(i).optString("outboundTag");
            if (!tags.contains(tag)) throw new IllegalArgumentException("Unknown outbound tag: " + tag);
        }
    }
}
