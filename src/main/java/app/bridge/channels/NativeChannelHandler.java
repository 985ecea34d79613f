/*
 * Routes callbacks from several interfaces through one class: a message reply, a task continuation
 * and completion listener, a method-call handler, a database critical section, a component factory
 * and an HTTP sender, each acting on the target fixed at construction. Only execute and onComplete
 * look at kind; the other entry points use target directly. Calls from the Flutter side reach
 * onCall with the main activity as target and are answered through the given CallResult with
 * success, error or notImplemented, or the CallResult is handed on to the activity or a background
 * task. Task completions are passed on to an Intent handler, a task source, a scheduled future, a
 * continuation or a CallResult. b posts an encoded, gzip-compressed batch over HTTP and turns the
 * reply into a status code, an optional redirect URL and a value read from the body.
 */
package app.bridge.channels;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.c1_2;

import com.renrara.app.AmneziaEngineService;
import com.renrara.app.HexByteFormatter;
import com.renrara.app.MainActivity;
import com.renrara.app.PikoVpnService;
import com.renrara.app.R;
import com.renrara.app.XrayVpnService;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;

import j4.b0_2;
import j4.k0;
import j4.m0_2;
import j4.u_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import notification.BigTextStyle;
import notification.NotificationBuilder;

import q1.q_2;

import text.MatcherMatchResult;
import text.StringChecks;

import update.UpdateInstallTask;

import results.CallResult;

import app.vpn.LabelComparator;
import app.vpn.VpnAccessContext;

import common.ChannelCall;

import collections.Lists;

import crypto.hmac.ConfigurableHolder;


/**
 * A handler whose kind picks the branch in execute and onComplete; target is cast to the type that
 * branch expects, so a kind paired with the wrong target fails with ClassCastException when
 * called.
 */
public final class NativeChannelHandler implements BasicMessageChannel.Reply, Continuation, OnCompleteListener, messaging.CallHandler, SynchronizationGuard.CriticalSection, ComponentFactory {
    /**
     * Selects behaviour only in execute (12 versus anything else) and onComplete (2, 3, 4, 5
     * versus anything else); reply, create, then, b and onCall ignore it.
     */
    public final int kind;
    /**
     * The object each entry point casts and acts on; its required type depends on the entry point
     * and kind, e.g. MainActivity for onCall and CallResult for the default branch of onComplete.
     */
    public final Object target;

    /**
     * Pairs a kind with its target without checking that they match, so a mismatch only shows when
     * the handler runs.
     */
    public NativeChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind to 7 and stores result as target, so onComplete takes its default branch and
     * reports the task's outcome to that CallResult; source is not kept.
     */
    public NativeChannelHandler(m5.g_2 source, CallResult result) {
        this.kind = 7;
        this.target = result;
    }

    @Override
    public void reply(Object reply) {
        // The target here is another NativeChannelHandler whose own target is the key-event
        // response handler.
        NativeChannelHandler callback = (NativeChannelHandler) this.target;
        // Starts as not handled, so a null reply or a JSON object without a readable boolean
        // "handled" still completes the callback, with false.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                // A parse failure is only logged; control still reaches the callback below, so the
                // framework always gets a response.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) callback.target).onFrameworkResponse(handled);
    }

    @Override
    public Object create(ComponentContainer container) {
        // Returns the same preset target on every request from the container instead of building a
        // new instance, so all consumers share it.
        return this.target;
    }

    @Override
    public Object execute() {
        // Kind 12 clears dropped-event rows inside a transaction; every other kind walks the
        // contexts found through the b0_2 target.
        switch (this.kind) {
            case 12: {
                x1.f_2 store = ((w1.i_2) this.target).i;
                SQLiteDatabase database = store.a();
                // Both statements run in one transaction, so the delete and the timestamp update
                // take effect together or not at all.
                database.beginTransaction();
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The new timestamp is the value of store.j.e() at the moment this runs,
                    // written straight into the SQL text.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.j.e()).execute();
                    database.setTransactionSuccessful();
                } finally {
                    // endTransaction in finally commits only if setTransactionSuccessful was
                    // reached; an exception from either statement rolls both back and then
                    // propagates to the caller.
                    database.endTransaction();
                }
                return null;
            }
            default: {
                b0_2 scheduler = (b0_2) this.target;
                // Each returned context is forwarded in turn; an empty result calls nothing, and
                // null is returned either way.
                for (q1.i_2 transportContext : (Iterable<q1.i_2>) ((x1.f_2) scheduler.k).c(new t3.j_2(8))) {
                    ((q_2) scheduler.l).h(transportContext, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        // Kinds 2 to 5 each serve one target type; any other kind, including 7 from the second
        // constructor, reports the outcome to a CallResult.
        switch (this.kind) {
            case 2:
                // The Intent is handed on once the task finishes, whether or not it succeeded.
                k0.c((Intent) this.target);
                return;
            case 3:
                ((m0_2) this.target).b.trySetResult(null);
                return;
            case 4:
                ((ScheduledFuture) this.target).cancel(false);
                return;
            case 5: {
                d6.l_2 continuation = (d6.l_2) this.target;
                // A successful task passes its result wrapped in s5.e_2; a failed one passes a
                // wrapped Result.Failure, so the continuation receives exactly one value either
                // way.
                if (task.isSuccessful()) {
                    Object value = task.getResult();
                    continuation.e(new s5.e_2(value));
                    return;
                }
                Exception exception = task.getException();
                // getException is null for a task that was cancelled rather than failed, so a
                // generic exception keeps the failure non-null.
                if (exception == null) {
                    exception = new Exception("Unknown error");
                }
                Result.Failure failure = new Result.Failure(exception);
                continuation.e(new s5.e_2(failure));
                return;
            }
            default: {
                CallResult result = (CallResult) this.target;
                // On success the task's result goes straight back to the caller, null included.
                if (task.isSuccessful()) {
                    result.success(task.getResult());
                    return;
                }
                Throwable error = task.getException();
                // The error message argument is the exception's own text or null; the details map
                // always carries code "unknown" and a non-null message, falling back to a fixed
                // sentence when there is no exception.
                String message = error != null ? error.getMessage() : null;
                HashMap map = new HashMap();
                map.put("code", "unknown");
                if (error != null) {
                    map.put("message", error.getMessage());
                } else {
                    map.put("message", "An unknown error has occurred.");
                }
                // The error code is fixed, so every failed task reaches the caller under the same
                // code with the details map attached.
                result.error("firebase_messaging", message, map);
                return;
            }
        }
    }

    @Override
    public Object then(Task task) {
        u_2 messaging = (u_2) this.target;
        // Successful tasks pass through unchanged; only a failure whose message contains
        // FID_ALREADY_USED: starts a retry, and any other failure is returned as is.
        if (!task.isSuccessful()) {
            Throwable error = task.getException();
            // TextUtils.isEmpty guards the contains call against a null or empty message.
            if (error != null && !TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("FID_ALREADY_USED:")) {
                Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!");
                ((e4.d_2) (e4.e_2) messaging.l).c.o().delete();
                task = messaging.k();
            }
        }
        return task;
    }

    public g4.d_2 b(c1_2 request) throws IOException {
        o1.b_2 backend = (o1.b_2) this.target;
        URL url = (URL) request.j;
        String tag = q.a_2.G("CctTransportBackend");
        // Level 4 is Log.INFO, so the request URL is logged only when info logging is enabled for
        // the tag.
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Connecting may take up to 30 000 ms, while the read timeout comes from backend.g.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backend.g);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed here; a 301, 302 or 307 goes back to the caller with its
        // Location URL instead.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.9"));
        // The body is sent gzip-compressed and declared as JSON; a gzip reply is accepted and
        // unpacked when the response is read.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.l;
        // The API key header is sent only when the request carries a key; otherwise the request
        // goes without it.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Try-with-resources closes the gzip stream before the connection's output stream, so the
        // gzip trailer is written before the body ends.
        try (OutputStream outputStream = httpURLConnection.getOutputStream();
             OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
            ConfigurableHolder encoderHolder = backend.a;
            p1.i_2 batch = (p1.i_2) request.k_3;
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
            y3.d_2 encoderConfig = (y3.d_2) encoderHolder.value;
            y3.e_2 encoder = new y3.e_2(bufferedWriter, encoderConfig.a, encoderConfig.b, encoderConfig.c, encoderConfig.d);
            encoder.f(batch);
            encoder.h();
            encoder.b.flush();
        } catch (ConnectException | UnknownHostException e) {
            q.a_2.x("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new g4.d_2(500, null, 0L);
        } catch (w3.b_2 | IOException e) {
            q.a_2.x("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new g4.d_2(400, null, 0L);
        }
        // getResponseCode sits outside the try, so an IOException here propagates to the caller
        // instead of becoming a status.
        int responseCode = httpURLConnection.getResponseCode();
        Integer statusCode = responseCode;
        String statusTag = q.a_2.G("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", statusCode));
        }
        q.a_2.t("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        q.a_2.t("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // Example: 200 reads the body; 404 returns 404 with no URL and 0; 302 goes to the Location
        // branch below.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return new g4.d_2(responseCode, null, 0L);
            }
            try (InputStream inputStream = httpURLConnection.getInputStream();
                 InputStream responseStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream) {
                // The third field comes from the parsed body; every non-200 path puts 0 there
                // instead.
                return new g4.d_2(responseCode, null, p1.m_2.a(new BufferedReader(new InputStreamReader(responseStream))).a);
            }
        }
        // A redirect without a Location header yields null here, and new URL(null) throws
        // MalformedURLException, an IOException that propagates.
        String headerField = httpURLConnection.getHeaderField("Location");
        return new g4.d_2(responseCode, new URL(headerField), 0L);
    }

    @Override
    public void onCall(ChannelCall call, CallResult result) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        MainActivity mainActivity = (MainActivity) this.target;
        // Shared empty list used when excludedPackages is missing and as the starting remote
        // version list.
        List emptyList = Lists.EMPTY;
        // Starts as success; the branches that catch a Throwable replace it with Result.Failure
        // and answer true or false depending on which one it holds.
        Object outcome = Unit.INSTANCE;
        String method = call.method;
        // Each method name reads its own arguments from call; a request that cannot proceed is
        // answered with result.error and a fixed code.
        switch (method) {
            // engine and status both call syncVpnService first and then return a static field of
            // PikoVpnService as is.
            case "engine": {
                mainActivity.syncVpnService();
                result.success(PikoVpnService.engineName);
                return;
            }
            case "connect": {
                String config = (String) call.argument("config");
                // A missing or blank config is refused before any other argument is read.
                if (config == null || StringChecks.isBlank(config)) {
                    result.error("INVALID_CONFIG", "Missing VPN configuration.", null);
                    return;
                }
                String engineName = (String) call.argument("engine");
                // The engine is matched case-insensitively: "XRay" becomes xray, "AmneziaWG"
                // becomes amneziawg, and null or any other name such as "wireguard" falls back to
                // singbox.
                String lowerEngine = engineName != null ? engineName.toLowerCase(Locale.ROOT) : null;
                String enginePayload = "singbox";
                if ("amneziawg".equals(lowerEngine) || "xray".equals(lowerEngine)) {
                    enginePayload = lowerEngine;
                }
                String hwid = (String) call.argument("hwid");
                String licenseKey = (String) call.argument("licenseKey");
                boolean isPremium = e6.h_2.a(call.argument("isPremium"), Boolean.TRUE);
                String apiBaseUrl = (String) call.argument("apiBaseUrl");
                Number expiresAtMs = (Number) call.argument("expiresAtMs");
                List excludedPackages = (List) call.argument("excludedPackages");
                String dnsMode = (String) call.argument("dnsMode");
                String ipMode = (String) call.argument("ipMode");
                if (ipMode == null) {
                    ipMode = "automatic";
                }
                // Missing strings become empty or "automatic", a missing expiry stays null and a
                // missing exclusion list becomes the empty list, so the context never holds a null
                // list.
                VpnAccessContext vpnAccessContext = new VpnAccessContext(
                        hwid == null ? "" : hwid,
                        licenseKey,
                        isPremium,
                        apiBaseUrl == null ? "" : apiBaseUrl,
                        expiresAtMs != null ? Long.valueOf(expiresAtMs.longValue()) : null,
                        excludedPackages == null ? emptyList : excludedPackages,
                        dnsMode == null ? "automatic" : dnsMode,
                        ipMode);
                // AmneziaWG routes only work in automatic IP mode.
                if (!SetsKt.setOf(new String[]{"automatic", "ipv4Only"}).contains(ipMode) || ("amneziawg".equals(enginePayload) && !"automatic".equals(ipMode))) {
                    // Refused when ipMode is anything other than automatic or ipv4Only, or when
                    // amneziawg gets ipv4Only: xray with ipv4Only passes, amneziawg with ipv4Only
                    // is refused.
                    result.error("UNSUPPORTED_IP_MODE", "This route does not support the selected IP mode.", null);
                    return;
                }
                // prepare returns null when the app already holds VPN consent, so the tunnel
                // starts at once; otherwise it returns the system consent Intent.
                Intent prepareIntent = VpnService.prepare(mainActivity);
                if (prepareIntent == null) {
                    // With consent already held, the call is answered right after startVpn
                    // returns.
                    mainActivity.startVpn(config, enginePayload, vpnAccessContext);
                    result.success(null);
                    return;
                } else {
                    // The request is parked on the activity and the consent screen is launched
                    // with request code 1102; result is not answered here but left in
                    // pendingResult. A second connect before then overwrites all four fields.
                    mainActivity.pendingVpnTag = config;
                    mainActivity.pendingEngine = enginePayload;
                    mainActivity.pendingVpnConfig = vpnAccessContext;
                    mainActivity.pendingResult = result;
                    mainActivity.startActivityForResult(prepareIntent, 1102);
                    return;
                }
            }
            case "disconnect": {
                mainActivity.connectionAttempt++;
                mainActivity.amneziaMode = false;
                mainActivity.xrayMode = false;
                // The pending timeout callback is removed from the handler before the field is
                // cleared; clearing the field alone would leave it posted.
                if (mainActivity.timeoutTask != null) {
                    mainActivity.handler.removeCallbacks(mainActivity.timeoutTask);
                }
                mainActivity.timeoutTask = null;
                mainActivity.connectionTag = null;
                mainActivity.connectionConfig = null;
                // Stop requests go to all three services whatever engine is active, so disconnect
                // needs no knowledge of the current mode.
                Intent stopIntent = new Intent(mainActivity, (Class<?>) PikoVpnService.class);
                stopIntent.setAction("com.renrara.app.vpn.STOP");
                mainActivity.startService(stopIntent);
                Intent amneziaIntent = new Intent(mainActivity, (Class<?>) AmneziaEngineService.class);
                amneziaIntent.setAction("com.renrara.app.amnezia.DISCONNECT");
                mainActivity.startService(amneziaIntent);
                Intent xrayIntent = new Intent(mainActivity, (Class<?>) XrayVpnService.class);
                xrayIntent.setAction("com.renrara.app.XRAY_STOP");
                mainActivity.startService(xrayIntent);
                mainActivity.amneziaRunning = false;
                result.success(null);
                return;
            }
            case "status": {
                mainActivity.syncVpnService();
                result.success(PikoVpnService.connectionStatus);
                return;
            }
            case "openVpnSettings":
                mainActivity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                result.success(null);
                return;
            case "supportedUpdateAbis": {
                String[] abis = Build.SUPPORTED_ABIS;
                // Returns the device's ABIs, in the platform's order of preference, as a list of
                // strings.
                result.success(ArraysKt.asList(abis));
                return;
            }
            case "downloadAndInstallUpdate": {
                // Missing url and sha256 become empty strings, which fail the checks below and end
                // as UNTRUSTED_UPDATE.
                String updateUrl = (String) call.argument("url");
                if (updateUrl == null) {
                    updateUrl = "";
                }
                String sha256 = (String) call.argument("sha256");
                if (sha256 == null) {
                    sha256 = "";
                }
                // The hash is lowercased first, so an uppercase hex digest still passes the
                // lowercase-only pattern below.
                String expectedHash = sha256.toLowerCase(Locale.ROOT);
                Object parsedUri;
                // Any Throwable from parsing becomes a null Uri and so the untrusted-update error.
                try {
                    parsedUri = Uri.parse(updateUrl);
                } catch (Throwable e) {
                    parsedUri = new Result.Failure(e);
                }
                if (parsedUri instanceof Result.Failure) {
                    parsedUri = null;
                }
                Uri uri = (Uri) parsedUri;
                if (uri == null) {
                    result.error("UNTRUSTED_UPDATE", "The update metadata is not trusted.", null);
                    return;
                }
                String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment == null) {
                    lastPathSegment = "";
                }
                // The whole file name must match; group 1 is the ABI, e.g. a name ending
                // -2.3.1-15-arm64.apk gives arm64, and the build number before the ABI cannot
                // start with 0.
                Pattern apkNamePattern = Pattern.compile("VpnApp-[0-9]+\\.[0-9]+\\.[0-9]+-[1-9][0-9]*-(arm64|armeabi-v7a|x86_64|universal)\\.apk");
                Matcher matcher = apkNamePattern.matcher(lastPathSegment);
                MatcherMatchResult apkMatch = !matcher.matches() ? null : new MatcherMatchResult(matcher, lastPathSegment);
                String apkAbi = apkMatch != null ? apkMatch.getGroupValues().get(1) : null;
                String[] abis = Build.SUPPORTED_ABIS;
                Set supportedAbis = SetsKt.setOf(abis);
                boolean abiSupported;
                // ABI rules: arm64 needs arm64-v8a; a name that fails the pattern (apkAbi null)
                // also needs arm64-v8a and must pass the older pattern further down; universal
                // needs any of the three listed ABIs; armeabi-v7a and x86_64 need that exact ABI.
                if (Intrinsics.areEqual(apkAbi, "arm64")) {
                    abiSupported = supportedAbis.contains("arm64-v8a");
                } else if (apkAbi == null) {
                    abiSupported = supportedAbis.contains("arm64-v8a");
                } else if (apkAbi.equals("universal")) {
                    if (supportedAbis.isEmpty()) {
                        abiSupported = false;
                    } else {
                        Iterator iterator = supportedAbis.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                abiSupported = false;
                                break;
                            }
                            if (SetsKt.setOf(new String[]{"arm64-v8a", "armeabi-v7a", "x86_64"}).contains(iterator.next())) {
                                abiSupported = true;
                                break;
                            }
                        }
                    }
                } else {
                    abiSupported = supportedAbis.contains(apkAbi);
                }
                // Only plain HTTPS downloads from the update host's downloads folder are accepted.
                if (!Intrinsics.areEqual(uri.getScheme(), "https") || !StringsKt.equals(uri.getHost(), "api.vpnapp.example", true) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !Intrinsics.areEqual(uri.getEncodedPath(), "/downloads/".concat(lastPathSegment)) || !abiSupported) {
                    result.error("UNTRUSTED_UPDATE", "The update metadata is not trusted.", null);
                    return;
                }
                // Names outside the current pattern are accepted only in the older arm64-v8a form,
                // which has no build number.
                if (apkAbi == null) {
                    Pattern legacyNamePattern = Pattern.compile("VpnApp-[0-9]+\\.[0-9]+\\.[0-9]+-arm64-v8a\\.apk");
                    if (!legacyNamePattern.matcher(lastPathSegment).matches()) {
                        result.error("UNTRUSTED_UPDATE", "The update metadata is not trusted.", null);
                        return;
                    }
                }
                // Exactly 64 lowercase hex digits, the length of a SHA-256 digest written in hex.
                Pattern hashPattern = Pattern.compile("[a-f0-9]{64}");
                if (!hashPattern.matcher(expectedHash).matches()) {
                    result.error("UNTRUSTED_UPDATE", "The update metadata is not trusted.", null);
                    return;
                }
                // The file name is parsed again from the same url string, so after the checks
                // above it equals lastPathSegment.
                String fileName = Uri.parse(updateUrl).getLastPathSegment();
                if (fileName == null) {
                    fileName = "";
                }
                // Only the version prefix is needed; the ^ anchor makes find from index 0 match
                // only at the start of the name.
                Pattern versionPattern = Pattern.compile("^VpnApp-([0-9]+)\\.([0-9]+)\\.([0-9]+)-");
                Matcher versionMatcher = versionPattern.matcher(fileName);
                MatcherMatchResult versionMatch = !versionMatcher.find(0) ? null : new MatcherMatchResult(versionMatcher, fileName);
                if (versionMatch != null) {
                    List groups = versionMatch.getGroupValues();
                    // Entry 0 is skipped and the rest are copied; for this three-group match that
                    // gives the three version numbers, e.g. 2.3.1 gives [2, 3, 1].
                    int versionPartCount = groups.size() - 1;
                    List remoteVersion = emptyList;
                    if (versionPartCount > 0) {
                        if (versionPartCount != 1) {
                            ArrayList remoteParts = new ArrayList(versionPartCount);
                            remoteVersion = remoteParts;
                            if (groups instanceof RandomAccess) {
                                int groupCount = groups.size();
                                for (int index = 1; index < groupCount; index++) {
                                    remoteParts.add(groups.get(index));
                                }
                            } else {
                                Iterator groupIterator = groups.listIterator(1);
                                while (groupIterator.hasNext()) {
                                    remoteParts.add(groupIterator.next());
                                }
                            }
                        } else {
                            if (groups.isEmpty()) {
                                throw new NoSuchElementException("List is empty.");
                            }
                            remoteVersion = CollectionsKt.listOf(groups.get(groups.size() - 1));
                        }
                    }
                    // If versionName is null the comparison is skipped and the update is refused
                    // as not newer.
                    String installedVersion = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                    if (installedVersion != null) {
                        char[] separators = {'.'};
                        String separator = String.valueOf(separators[0]);
                        // Splits on '.' keeping every piece: "1.4.2" gives [1, 4, 2], "1.4" gives
                        // two parts and so skips the comparison, and a name without a dot gives
                        // one part.
                        int separatorIndex = StringsKt.indexOf(installedVersion, separator, 0, false);
                        List installedParts;
                        if (separatorIndex != -1) {
                            ArrayList parts = new ArrayList(10);
                            int start = 0;
                            do {
                                parts.add(installedVersion.subSequence(start, separatorIndex).toString());
                                start = separator.length() + separatorIndex;
                                separatorIndex = installedVersion.indexOf(separator, start);
                            } while (separatorIndex != -1);
                            parts.add(installedVersion.subSequence(start, installedVersion.length()).toString());
                            installedParts = parts;
                        } else {
                            installedParts = CollectionsKt.listOf(installedVersion.toString());
                        }
                        // Only a three-part installed version is compared; any other shape falls
                        // through to UPDATE_NOT_NEWER.
                        if (installedParts.size() == 3) {
                            // Compare major, minor and patch; the first differing part decides.
                            for (int index = 0; index < 3; index++) {
                                // A part that is not a plain integer ends the comparison, e.g.
                                // installed 1.4.2-beta against remote 1.4.3 stops at the third
                                // part and the update is refused.
                                Integer remotePart = StringsKt.toIntOrNull((String) remoteVersion.get(index));
                                if (remotePart == null) {
                                    break;
                                }
                                int remoteValue = remotePart.intValue();
                                Integer installedPart = StringsKt.toIntOrNull((String) installedParts.get(index));
                                if (installedPart == null) {
                                    break;
                                }
                                int installedValue = installedPart.intValue();
                                if (remoteValue != installedValue) {
                                    // Example: remote 1.5.0 over installed 1.4.9 goes ahead at the
                                    // second part; remote 1.3.9 over 1.4.0 breaks out and is
                                    // refused; equal versions run through all three parts and are
                                    // refused too.
                                    if (remoteValue > installedValue) {
                                        String action = (String) call.argument("action");
                                        // action defaults to legacy; anything outside the four
                                        // allowed names is an error, checked only once the remote
                                        // version is known to be newer.
                                        if (action == null) {
                                            action = "legacy";
                                        }
                                        if (!SetsKt.setOf(new String[]{"check", "download", "install", "legacy"}).contains(action)) {
                                            result.error("INVALID_ACTION", "Invalid update action.", null);
                                            return;
                                        }
                                        // The task runs on backgroundExecutor and receives result,
                                        // so this branch returns without answering it.
                                        mainActivity.backgroundExecutor.execute(new UpdateInstallTask(mainActivity, updateUrl, expectedHash, action, result));
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // Reached for every refusal after the trust checks: an unreadable version, an
                // equal one or an older one.
                result.error("UPDATE_NOT_NEWER", "This update is not newer than the installed version.", null);
                return;
            }
            case "shareText": {
                String text = (String) call.argument("text");
                if (text == null) {
                    text = "";
                }
                // Text and title are trimmed; whitespace-only text is refused, while a blank title
                // only drops the subject and makes the chooser title "Share".
                String shareText = StringsKt.trim(text).toString();
                String title = (String) call.argument("title");
                if (title == null) {
                    title = "";
                }
                String shareTitle = StringsKt.trim(title).toString();
                if (StringChecks.isBlank(shareText)) {
                    result.error("INVALID_SHARE", "Nothing to share.", null);
                    return;
                }
                // A failure to start the chooser is caught and answered as success(false) instead
                // of an error.
                try {
                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                    if (!StringChecks.isBlank(shareTitle)) {
                        sendIntent.putExtra("android.intent.extra.SUBJECT", shareTitle);
                    }
                    if (StringChecks.isBlank(shareTitle)) {
                        shareTitle = "Share";
                    }
                    mainActivity.startActivity(Intent.createChooser(sendIntent, shareTitle));
                } catch (Throwable e) {
                    outcome = new Result.Failure(e);
                }
                result.success(Boolean.valueOf(!(outcome instanceof Result.Failure)));
                return;
            }
            case "deviceBindingId": {
                // The ID is hashed together with the package name, so the reply stays the same
                // while android_id does and differs between packages; a missing or blank ID is an
                // error.
                String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                if (androidId == null) {
                    androidId = "";
                }
                if (StringChecks.isBlank(androidId)) {
                    result.error("DEVICE_BINDING_UNAVAILABLE", "Android device identity is unavailable.", null);
                    return;
                }
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = (mainActivity.getPackageName() + ":" + androidId).getBytes(Charsets.UTF_8);
                byte[] digest = messageDigest.digest(bytes);
                // Digest bytes are joined with no separator, prefix, postfix or limit, each one
                // formatted by HexByteFormatter.
                result.success(ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteFormatter()));
                return;
            }
            case "consumeNotificationRoute": {
                String route = mainActivity.pendingDeepLink;
                // Read-and-clear: the stored route is returned once, and a second call gets null
                // until a new route is stored.
                mainActivity.pendingDeepLink = null;
                result.success(route);
                return;
            }
            case "openNotificationSettings": {
                Intent settingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                // Failure to open the settings screen is caught and answered as false.
                try {
                    mainActivity.startActivity(settingsIntent);
                } catch (Throwable e) {
                    outcome = new Result.Failure(e);
                }
                result.success(Boolean.valueOf(!(outcome instanceof Result.Failure)));
                return;
            }
            case "areNotificationsEnabled":
                result.success(Boolean.valueOf(NotificationManagerCompat.from(mainActivity).areNotificationsEnabled()));
                return;
            case "setSecureScreen":
                // Only Boolean.TRUE turns FLAG_SECURE on; false, null or any other value turns it
                // off.
                if (Intrinsics.areEqual(call.argument("enabled"), Boolean.TRUE)) {
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                result.success(null);
                return;
            case "ensureUpdateInstallPermission":
                // Below API 26 this always answers true; on newer versions without the permission
                // it opens the per-app setting and answers false at once, without waiting for the
                // user.
                if (Build.VERSION.SDK_INT >= 26 && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                    mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
                    result.success(Boolean.FALSE);
                    return;
                }
                result.success(Boolean.TRUE);
                return;
            case "openExternalUrl": {
                String link = (String) call.argument("url");
                if (link == null) {
                    link = "";
                }
                Object parsedLink;
                try {
                    parsedLink = Uri.parse(link);
                } catch (Throwable e) {
                    parsedLink = new Result.Failure(e);
                }
                if (parsedLink instanceof Result.Failure) {
                    parsedLink = null;
                }
                Uri uri = (Uri) parsedLink;
                if (uri != null && SetsKt.setOf(new String[]{"https", "http"}).contains(uri.getScheme())) {
                    String host = uri.getHost();
                    if (host != null && !StringChecks.isBlank(host)) {
                        try {
                            // A failure to start a viewer becomes false rather than an error.
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                        } catch (Throwable e) {
                            outcome = new Result.Failure(e);
                        }
                        result.success(Boolean.valueOf(!(outcome instanceof Result.Failure)));
                        return;
                    }
                }
                result.error("INVALID_URL", "Only valid HTTP or HTTPS links can be opened.", null);
                return;
            }
            case "deviceLabel": {
                String manufacturer = Build.MANUFACTURER;
                String trimmedManufacturer = StringsKt.trim(manufacturer).toString();
                String capitalizedManufacturer;
                // Uppercases only the first character, e.g. "maker" becomes "Maker"; an empty
                // manufacturer stays empty.
                if (trimmedManufacturer.length() > 0) {
                    String firstLetter = String.valueOf(trimmedManufacturer.charAt(0));
                    String upperCase = firstLetter.toUpperCase(Locale.ROOT);
                    capitalizedManufacturer = upperCase + trimmedManufacturer.substring(1);
                } else {
                    capitalizedManufacturer = trimmedManufacturer;
                }
                String model = Build.MODEL;
                Iterable labelParts = CollectionsKt.listOf(new String[]{capitalizedManufacturer, StringsKt.trim(model).toString()});
                ArrayList nonBlankParts = new ArrayList();
                for (Object part : labelParts) {
                    if (!StringChecks.isBlank((String) part)) {
                        nonBlankParts.add(part);
                    }
                }
                // Duplicates are dropped case-insensitively keeping the first, so a model equal to
                // the manufacturer name appears once.
                HashSet seenParts = new HashSet();
                ArrayList distinctParts = new ArrayList();
                for (Object part : nonBlankParts) {
                    String lowerCase = ((String) part).toLowerCase(Locale.ROOT);
                    if (seenParts.add(lowerCase)) {
                        distinctParts.add(part);
                    }
                }
                // Example: manufacturer "maker" and model "M1" give "Maker M1".
                String modelLabel = CollectionsKt.joinToString(distinctParts, " ", "", "", -1, "...", null);
                Object deviceName;
                try {
                    // Any failure reading the user-set device name is treated as an empty name.
                    String rawName = Settings.Global.getString(mainActivity.getContentResolver(), "device_name");
                    String trimmedName;
                    if (rawName != null) {
                        trimmedName = StringsKt.trim(rawName).toString();
                    } else {
                        trimmedName = null;
                    }
                    if (trimmedName == null) {
                        trimmedName = "";
                    }
                    deviceName = trimmedName;
                } catch (Throwable e) {
                    deviceName = new Result.Failure(e);
                }
                if (deviceName instanceof Result.Failure) {
                    deviceName = "";
                }
                String userDeviceName = (String) deviceName;
                String label;
                // The user-set name is put in front with " · " only when it is non-blank and not
                // already contained, case-insensitively, in the model label: "Work phone" gives
                // "Work phone · Maker M1", while "m1" gives just "Maker M1".
                if (StringChecks.isBlank(userDeviceName) || StringsKt.contains(modelLabel, userDeviceName, true)) {
                    label = modelLabel;
                } else {
                    label = userDeviceName + " · " + modelLabel;
                }
                result.success(label);
                return;
            }
            case "installedApps": {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER);
                Iterable launcherActivities;
                // API 33 and later take the ResolveInfoFlags overload; older versions take int
                // flags.
                if (Build.VERSION.SDK_INT >= 33) {
                    launcherActivities = mainActivity.getPackageManager().queryIntentActivities(launchIntent, PackageManager.ResolveInfoFlags.of(0L));
                } else {
                    launcherActivities = mainActivity.getPackageManager().queryIntentActivities(launchIntent, 0);
                }
                // Each launcher activity becomes a map with packageName and label, so a package
                // with several launcher activities yields several maps at this stage.
                ArrayList<Object> apps = new ArrayList(CollectionsKt.collectionSizeOrDefault(launcherActivities, 10));
                for (Object activity : launcherActivities) {
                    Pair[] pairs = new Pair[2];
                    ResolveInfo resolveInfo = (ResolveInfo) activity;
                    String pkgName = resolveInfo.activityInfo.packageName;
                    pairs[0] = new Pair("packageName", pkgName);
                    String appLabel = resolveInfo.loadLabel(mainActivity.getPackageManager()).toString();
                    pairs[1] = new Pair("label", appLabel);
                    apps.add(MapsKt.mapOf(pairs));
                }
                ArrayList<Object> otherApps = new ArrayList();
                for (Object app : apps) {
                    // This app's own package is left out of the list.
                    if (!Intrinsics.areEqual(((Map) app).get("packageName"), mainActivity.getPackageName())) {
                        otherApps.add(app);
                    }
                }
                HashSet seenPackages = new HashSet();
                ArrayList<Object> distinctApps = new ArrayList();
                for (Object app : otherApps) {
                    // Keeps the first map seen for each package, so later activities of the same
                    // package are dropped.
                    if (seenPackages.add((String) ((Map) app).get("packageName"))) {
                        distinctApps.add(app);
                    }
                }
                LabelComparator labelComparator = new LabelComparator();
                List<Object> sortedList;
                // Zero or one entry needs no sorting and is copied as is; larger lists are sorted
                // with LabelComparator.
                if (distinctApps.size() > 1) {
                    Object[] array = distinctApps.toArray(new Object[0]);
                    if (array.length > 1) {
                        Arrays.sort(array, labelComparator);
                    }
                    sortedList = Arrays.asList(array);
                } else {
                    sortedList = CollectionsKt.toList(distinctApps);
                }
                result.success(sortedList);
                return;
            }
            case "showPhoneNotification": {
                String title = (String) call.argument("title");
                if (title == null) {
                    title = "";
                }
                // body holds the trimmed title argument and contentText the trimmed body argument.
                String body = StringsKt.trim(title).toString();
                String content = (String) call.argument("body");
                if (content == null) {
                    content = "";
                }
                String contentText = StringsKt.trim(content).toString();
                String route = (String) call.argument("route");
                if (route == null) {
                    route = "";
                }
                String trim = StringsKt.trim(route).toString();
                // A blank title is the only error; a blank body or route falls back to defaults.
                if (StringChecks.isBlank(body)) {
                    result.error("INVALID_NOTIFICATION", "Notification title is required.", null);
                    return;
                }
                // Without notification permission on API 33 and later nothing is posted, yet the
                // call still answers success(null).
                if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    Intent openIntent = new Intent(mainActivity, MainActivity.class);
                    openIntent.setAction("android.intent.action.VIEW");
                    // A blank route falls back to a fixed inbox link.
                    String routeString = StringChecks.isBlank(trim) ? "renrara://inbox" : trim;
                    openIntent.setData(Uri.parse(routeString));
                    // Tapping opens MainActivity in a fresh task, clearing any existing one.
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // With request code 1103 and FLAG_UPDATE_CURRENT, a matching pending intent is
                    // reused with its extras refreshed; FLAG_IMMUTABLE is required for apps
                    // targeting API 31 and later.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            mainActivity,
                            1103,
                            openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationBuilder notification = new NotificationBuilder(mainActivity, "renrara_updates");
                    notification.notification.icon = R.drawable.ic_stat_renrara;
                    notification.contentTitle = NotificationBuilder.limitCharSequenceLength(body);
                    // A blank body shows a fixed prompt as the content text.
                    notification.contentText = NotificationBuilder.limitCharSequenceLength(StringChecks.isBlank(contentText) ? "Open VpnApp to view this update." : contentText);
                    BigTextStyle bigTextStyle = new BigTextStyle();
                    bigTextStyle.bigText = NotificationBuilder.limitCharSequenceLength(contentText);
                    notification.setStyle(bigTextStyle);
                    notification.color = mainActivity.getColor(R.color.renrara_notification);
                    notification.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                    notification.contentIntent = pendingIntent;
                    // PRIORITY_HIGH only matters before API 26; on later versions the channel's
                    // importance decides.
                    notification.priority = Notification.PRIORITY_HIGH;
                    Notification builtNotification = notification.build();
                    // The id is the current time in milliseconds masked to a non-negative int, so
                    // each call usually posts a new notification instead of replacing the last
                    // one.
                    mainActivity.getSystemService(NotificationManager.class).notify((int) (System.currentTimeMillis() & 0x7fffffffL), builtNotification);
                }
                result.success(null);
                return;
            }
            default:
                // Unknown method names are passed to result.notImplemented().
                result.notImplemented();
        }
    }
}
