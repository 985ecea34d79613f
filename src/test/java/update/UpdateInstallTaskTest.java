/*
 * Drives the update download-and-install call end to end. A local HTTPS server on port 443 serves
 * a minimal archive built by aapt, and each test calls the method as Dart would, then checks the
 * answer list, any started installer intent and the files left in the cache. The server, its
 * self-signed certificate, the archive and its SHA-256 are made once per class. setUp restores the
 * served file, the device ABI, the installed version and signer, and registers parsed archive info
 * for the cached download path. Tests then vary the URL, hash, action, installed signer or version
 * to reach each outcome.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import com.renrara.app.MainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import crypto.hmac.ConfigurableHolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;

import transport.MessengerCore;

/**
 * The update host (mapped to 127.0.0.1 by the hosts file in surefire's argLine) serves an aapt-built archive over HTTPS.
 * Conscrypt is off: as first provider it breaks the JDK's TLS (its EC parameters reject binary curves).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateInstallTaskTest {
    /**
     * Only this scheme, host and path prefix, with no port, user info, query or fragment, pass the
     * URL check.
     */
    private static final String URL = "https://api.vpnapp.example/downloads/";
    /**
     * The name carries a version name, a number and an ABI; the test archive's versionCode is also
     * 43.
     */
    private static final String NAME = "VpnApp-1.5.0-43-arm64.apk";
    /**
     * Maps file name to body; a name absent from the map is answered with 404, which the app
     * reports as DOWNLOAD_FAILED.
     */
    private static final Map<String, byte[]> served = new HashMap<>();
    private static HttpsServer server;
    /**
     * Restored after the class so the test TLS context does not linger for other test classes in
     * the same JVM.
     */
    private static SSLSocketFactory previousFactory;
    private static File archive;
    /**
     * Lowercase hex, as HexFormat gives by default; the legacy test sends it uppercased.
     */
    private static String hash;
    /**
     * DER bytes of the self-signed certificate, used as the signer of both the installed app and
     * the parsed archive.
     */
    private static byte[] certificate;

    private MainActivity activity;
    private PackageInfo installed;
    private SigningInfo signers;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        File keys = new File(dir, "keys.p12");
        File manifest = new File(dir, "AndroidManifest.xml");
        archive = new File(dir, "update.apk");
        // The subject alternative name lets HTTPS hostname verification accept the certificate for
        // the update host.
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret",
                "-alias", "k", "-keyalg", "EC", "-dname", "CN=test", "-ext", "san=dns:api.vpnapp.example");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.renrara.app\" android:versionCode=\"43\"/>");
        // Needs aapt and the framework resources at this path on the host; the result is an
        // archive holding only the manifest.
        run("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", archive.getPath());
        hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive.toPath())));
        KeyStore store = KeyStore.getInstance(keys, "secret".toCharArray());
        certificate = store.getCertificate("k").getEncoded();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        // One key store serves as both key and trust material, so client and server trust exactly
        // this self-signed certificate.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Swapping the default factory makes connections that keep it trust the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 443 is used because update URLs with an explicit port are rejected; binding it may
        // need privileges on the host.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/downloads/", exchange -> {
            // The path after the prefix is the lookup key, so a request for the prefix followed by
            // NAME looks up NAME.
            byte[] body = served.get(exchange.getRequestURI().getPath().substring("/downloads/".length()));
            // A length of -1 sends the 404 with no body; otherwise the exact body length is
            // declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    private static void run(String... command) throws Exception {
        // Output is merged and discarded so a chatty tool cannot fill its pipe and block; a
        // non-zero exit fails the class setup.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    @Before
    public void setUp() throws Exception {
        // Tests remove or add entries, so the served map is reset before each one.
        served.clear();
        served.put(NAME, Files.readAllBytes(archive.toPath()));
        // An arm64-v8a device matches the arm64 name; the x86_64 name is refused under it.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        signers = new SigningInfo();
        shadowOf(signers).setSignatures(new Signature[] {new Signature(certificate)});
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Installed 1.4.2 is older than the archive's 1.5.0, so the default case counts as newer.
        installed.versionName = "1.4.2";
        installed.signingInfo = signers;
        // The host parses the archive's manifest but cannot read its signature (no native zip), so the
        // parsed archive gets the test certificate as its signer.
        PackageInfo parsed = activity.getPackageManager().getPackageArchiveInfo(archive.getPath(), 0);
        parsed.signingInfo = signers;
        // Registered only for the cache path named NAME, where the download lands; other names get
        // no parsed info.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getCacheDir(), NAME).getAbsolutePath(), parsed);
    }

    /** Dart's call; the answer comes from the background executor through the main looper. */
    private List<Object> update(String url, String sha256, String action) throws InterruptedException {
        // Map.of is immutable, so a HashMap copy takes the optional action.
        Map<String, Object> args = new HashMap<>(Map.of("url", url, "sha256", sha256));
        if (action != null) {
            args.put("action", action);
        }
        MessengerCore dart = (MessengerCore) ((ConfigurableHolder) activity.engine.dartExecutor.binaryMessenger).value;
        // The returned list is filled later, when the reply arrives.
        List<Object> answer = dart.invokeFromDart("com.renrara/vpn", "downloadAndInstallUpdate", args);
        // Polls every 10 ms for up to 1000 rounds, about ten seconds, running posted main-looper
        // tasks each time; on timeout the empty list is returned and the caller's assertion fails.
        for (int i = 0; answer.isEmpty() && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    @Test
    public void legacyDownloadsVerifiesAndInstalls() throws Exception {
        MessengerCore dart = (MessengerCore) ((ConfigurableHolder) activity.engine.dartExecutor.binaryMessenger).value;
        // Progress events arrive as maps on this channel, and the list collects them.
        List<Object> progress = dart.listenFromDart("com.renrara/update_events");
        // No action means download, verify and start the installer in one call; the uppercase hash
        // still matches.
        assertEquals(Arrays.asList("success", null), update(URL + NAME, hash.toUpperCase(), null));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer reads the verified copy through the app's provider.
        try (java.io.InputStream served = activity.getContentResolver().openInputStream(intent.getData())) {
            assertEquals(archive.length(), served.readAllBytes().length);
        }
        long size = archive.length();
        // The final event reports received equal to total; Map.of holds Long values because size
        // is a long, so the event values must be Long for equality.
        assertEquals(Map.of("received", size, "total", size), progress.get(progress.size() - 1));
    }

    @Test
    public void checkDownloadAndInstallActions() throws Exception {
        // Before any download, check reports missing and install refuses with UPDATE_MISSING.
        assertEquals(List.of("success", "missing"), update(URL + NAME, hash, "check"));
        assertEquals("UPDATE_MISSING", update(URL + NAME, hash, "install").get(1));
        assertEquals(List.of("success", "ready"), update(URL + NAME, hash, "download"));
        // download verifies and keeps the file but does not start the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With nothing served, the later check and install can only use the cached verified copy.
        served.clear();
        assertEquals(List.of("success", "ready"), update(URL + NAME, hash, "check"));
        assertEquals(Arrays.asList("success", null), update(URL + NAME, hash, "install"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedDownloadsAnswerErrorsAndLeaveNothingReady() throws Exception {
        String junkName = "VpnApp-1.5.0-44-arm64.apk";
        byte[] junk = "not an archive".getBytes();
        served.put(junkName, junk);
        String junkHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(junk));
        File file = new File(activity.getCacheDir(), NAME);
        // Sixty-four zeros is well-formed hex that does not match, so it passes the format check
        // and fails as HASH_MISMATCH, and the file is removed.
        assertEquals("HASH_MISMATCH", update(URL + NAME, "0".repeat(64), "download").get(1));
        assertFalse(file.exists());
        // The junk bytes have the right hash but no parsed archive info, so the archive check
        // fails and the file is deleted.
        assertEquals(List.of("error", "INVALID_UPDATE", "The downloaded file is not a valid Android package."),
                update(URL + junkName, junkHash, "legacy").subList(0, 3));
        assertFalse(new File(activity.getCacheDir(), junkName).exists());
        // Number 45 is not served, so the server's 404 becomes DOWNLOAD_FAILED.
        assertEquals("DOWNLOAD_FAILED", update(URL + "VpnApp-1.5.0-45-arm64.apk", hash, "download").get(1));
        // With no signer on the installed package, the archive's signer cannot match.
        installed.signingInfo = null;
        assertEquals("The update signing certificate does not match RenraRa.", update(URL + NAME, hash, "download").get(2));
        assertFalse(file.exists());
        installed.signingInfo = signers;
        // An equal versionCode of 43 on both sides is refused as not newer.
        installed.setLongVersionCode(43);
        assertEquals("This update is not newer than the installed version.", update(URL + NAME, hash, "download").get(2));
        installed.setLongVersionCode(1);
        // After every failure above, check still finds nothing ready, and no installer was
        // started.
        assertEquals(List.of("success", "missing"), update(URL + NAME, hash, "check"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rejectsUntrustedMetadataAndInvalidAction() throws Exception {
        // Each URL breaks one rule: plain HTTP, another host, an explicit port, user info, a
        // query, a fragment, another path, number 0, no number, or another ABI.
        for (String url : new String[] {
            "http://api.vpnapp.example/downloads/" + NAME, "https://cdn.vpnapp.example/downloads/" + NAME,
            "https://api.vpnapp.example:443/downloads/" + NAME, "https://user@api.vpnapp.example/downloads/" + NAME,
            URL + NAME + "?v=1", URL + NAME + "#top", "https://api.vpnapp.example/files/" + NAME,
            URL + "VpnApp-1.5.0-0-arm64.apk", URL + "VpnApp-1.5.0-x86.apk", URL + "VpnApp-1.5.0-43-x86_64.apk"}) {
            // Passing the URL as the assertion message shows which case failed.
            assertEquals(url, "UNTRUSTED_UPDATE", update(url, hash, "check").get(1));
        }
        // A 63-character hash is refused before any download.
        assertEquals("UNTRUSTED_UPDATE", update(URL + NAME, hash.substring(1), "check").get(1));
        // Unknown actions are refused with INVALID_ACTION.
        assertEquals("INVALID_ACTION", update(URL + NAME, hash, "remove").get(1));
    }

    @Test
    public void comparesVersionsNumerically() throws Exception {
        // 1.4.10 counts as newer than 1.4.2 because parts compare as numbers; as strings, "10"
        // would sort before "2".
        assertEquals("missing", update(URL + "VpnApp-1.4.10-43-arm64.apk", hash, "check").get(1));
        assertEquals("UPDATE_NOT_NEWER", update(URL + "VpnApp-1.4.2-43-arm64.apk", hash, "check").get(1));
        assertEquals("UPDATE_NOT_NEWER", update(URL + "VpnApp-1.3.9-43-arm64.apk", hash, "check").get(1));
        // A non-numeric part in the installed version makes the comparison refuse the update as
        // not newer.
        installed.versionName = "1.beta.0";
        assertEquals("UPDATE_NOT_NEWER", update(URL + NAME, hash, "check").get(1));
    }
}
