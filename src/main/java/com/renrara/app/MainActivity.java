/*
 * Hosts the Flutter screen and links it to three VPN engines, named by the strings "singbox",
 * "xray" and "amneziawg", through one method channel and two event channels set up in
 * configureFlutterEngine. onActivityResult reads a start request from the pending fields, clears
 * them, and on approval hands the request to startVpn. startVpn records the connection fields,
 * sends a stop action to all three engine services and schedules a VpnStopWaiter, with
 * connectionAttempt marking which attempt is current. onCreate runs syncVpnService so the
 * published status matches the VPN service actually running. The class also checks downloaded
 * update packages before use.
 */
package com.renrara.app;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.bridge.channels.NativeChannelHandler;
import results.CallResult;

import messaging.EventOutput;
import messaging.Messenger;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.vpn.EngineEventReceiver;
import app.vpn.MainThreadTask;
import app.vpn.TunnelUtils;
import app.vpn.VpnAccessContext;
import vpn.VpnPermissionDecision;
import app.vpn.VpnStopWaiter;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import errors.Failures;

public final class MainActivity extends FlutterFragmentActivity {
    /**
     * Added to SystemClock.elapsedRealtime() in startVpn to build the absolute deadline handed to
     * VpnStopWaiter, giving the stop phase 5 seconds.
     */
    private static final long VPN_STOP_TIMEOUT_MS = 5000;
    /**
     * Delay used both for a new deep link in onNewIntent and on every onResume before
     * MainThreadTask runs.
     */
    private static final long deepLinkDelayMs = 500L;
    /**
     * A single thread runs submitted tasks one at a time in submission order; onDestroy shuts it
     * down with shutdownNow.
     */
    public final ExecutorService backgroundExecutor;
    public volatile boolean amneziaMode;
    /**
     * Set true only by syncVpnService when it detects amneziawg; startVpn and the no-service
     * branch of syncVpnService reset it to false.
     */
    public volatile boolean amneziaRunning;
    public final EngineEventReceiver amneziaEventReceiver;
    public String connectionTag;
    public String engineName;
    public MethodChannel methodChannel;
    public String pendingDeepLink;
    /**
     * Set together with pendingVpnTag, pendingVpnConfig and pendingEngine; onActivityResult reads
     * all four and clears them, so a permission result is applied once.
     */
    public CallResult pendingResult;
    public String pendingVpnTag;
    public final Handler handler;
    public EventOutput eventSink;
    /**
     * Incremented on every startVpn; scheduleTimeout does nothing when its attempt argument
     * differs, so a call from an older attempt is ignored.
     */
    public long connectionAttempt;
    /**
     * The only scheduled VpnStopWaiter; it is removed from the handler before it is replaced, in
     * startVpn, and in onDestroy.
     */
    public VpnStopWaiter timeoutTask;
    public VpnAccessContext connectionConfig;
    public String pendingEngine;
    public volatile boolean xrayMode;
    public final EngineEventReceiver xrayEventReceiver;
    public VpnAccessContext pendingVpnConfig;

    public MainActivity() {

        // Both engine fields start as "singbox", the same value onActivityResult restores to
        // pendingEngine after each permission result.
        this.pendingEngine = "singbox";
        this.engineName = "singbox";
        // Bound to the main looper, so every posted waiter and deep-link task runs on the UI
        // thread, whatever thread posts it.
        this.handler = new Handler(Looper.getMainLooper());
        this.backgroundExecutor = Executors.newSingleThreadExecutor();
        final int amneziaEventIndex = 0;
        // The first argument tells the two receivers apart, 0 here and 1 for the xray receiver;
        // onCreate registers each for its own broadcast action.
        this.amneziaEventReceiver = new EngineEventReceiver(amneziaEventIndex, this);
        final int xrayEventIndex = 1;
        this.xrayEventReceiver = new EngineEventReceiver(xrayEventIndex, this);
        
    }

    /**
     * Returns true at the first network whose capabilities report VPN transport. Otherwise it
     * looks for an interface that is up, is named with a "tun" prefix and has at least one
     * address; any exception during that scan gives false.
     */
    public final boolean hasTunInterface() {
        final ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        final Network[] networkArr = connectivityManager.getAllNetworks();
        boolean found = false;
        for (Network network : networkArr) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        // No VPN transport reported; look for an active tun interface instead.
        Object any;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en != null) {
                while (en.hasMoreElements()) {
                    NetworkInterface nif = en.nextElement();
                    if (nif.isUp()) {
                        String displayName = nif.getName();
                        // Compares only the first three characters, ignoring case, so "tun0" and
                        // "TUN1" match; a name shorter than three characters returns false rather
                        // than throwing.
                        if (displayName.regionMatches(true, 0, "tun", 0, 3)) {
                            Enumeration addrs = nif.getInetAddresses();
                            // An interface that is up but has no address does not count.
                            if (addrs.hasMoreElements()) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            any = found;
        } catch (Throwable error) {
            any = new Result.Failure(error);
        }
        // A caught failure maps to false; otherwise the boolean found by the scan is returned.
        return (Boolean) (any instanceof Result.Failure ? Boolean.FALSE : any);
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks, then joins the digest bytes with
     * HexByteFormatter. All separators, prefix and postfix are empty, and a limit of -1 means no
     * truncation, so "..." is never added.
     */
    public static String hashFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16384];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (Throwable throwable) {
            // On any exception, closeFinally closes the stream and the original exception is
            // rethrown; on success the stream is closed after the loop.
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(input, throwable);
            }
        }
        input.close();
        byte[] result = digest.digest();
        return ArraysKt.joinToString(result, "", "", "", -1, "...", new HexByteFormatter());
    }


    /**
     * Calls Failures.fail at the first check that fails, in this order: the archive cannot be
     * parsed, its package name differs from this app's, its signer hash list is empty or differs
     * from the installed app's, or its version code is not greater. For example, installed 42 and
     * candidate 42 fails, and candidate 43 passes.
     */
    public final void validateUpdateApk(File file) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        int flags;
        if (Build.VERSION.SDK_INT >= 28) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags = PackageManager.GET_SIGNATURES;
        }
        PackageInfo pkg = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (pkg == null) {
            Failures.fail("The downloaded file is not a valid Android package.");
        } else if (!Intrinsics.areEqual(pkg.packageName, getPackageName())) {
            Failures.fail("The update package name does not match.");
        } else {
            PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), flags);
            long installedVersion;
            long currentVersion;
            List installedSigs;
            List candidateSigs;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo candidateSigningInfo = pkg.signingInfo;
                // If the archive has no signingInfo, null is passed, which signingInfo turns into
                // an empty list that fails the check below.
                candidateSigs = signingInfo(candidateSigningInfo != null ? candidateSigningInfo.getApkContentsSigners() : null);
            } else {
                candidateSigs = signingInfo(pkg.signatures);
            }
            installedSigs = Build.VERSION.SDK_INT >= 28 ?
                    signingInfo(current.signingInfo != null ? current.signingInfo.getApkContentsSigners() : null) :
                    signingInfo(current.signatures);

            // An empty candidate list fails even if the installed list is also empty, so a package
            // with no signers never passes.
            if (candidateSigs.isEmpty() || !candidateSigs.equals(installedSigs)) {
                Failures.fail("The update signing certificate does not match RenraRa.");
            } else {
                if (Build.VERSION.SDK_INT >= 28) {
                    // On API 28 and later the long version code is used; older releases widen the
                    // int versionCode, so both values compare as longs.
                    currentVersion = pkg.getLongVersionCode();
                } else {
                    currentVersion = (long)pkg.versionCode;
                }
                if (Build.VERSION.SDK_INT >= 28) {
                    installedVersion = current.getLongVersionCode();
                } else {
                    installedVersion = (long)current.versionCode;
                }
                if (currentVersion <= installedVersion) {
                    Failures.fail("This update is not newer than the installed version.");
                }
            }
        }
    }


    /**
     * Hashes each signature's bytes with SHA-256 and formats the result as text. A null array
     * gives an empty list.
     */
    public static final List signingInfo(Signature[] signatures) throws NoSuchAlgorithmException {
        Signature[] safeSigs = signatures == null ? new Signature[0] : signatures;
        List hashes = new ArrayList(safeSigs.length);
        for (Signature sig : safeSigs) {
            // A fresh MessageDigest is created for each signature, so no state carries over
            // between hashes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
            hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new HexByteFormatter()));
        }

        // Sorted so that signer lists can be compared regardless of order.
        if (hashes.size() > 1) {
            // Sorting runs only with two or more hashes; with zero or one, the list is returned as
            // a copy in its original order.
            Object[] sorted = hashes.toArray(new Comparable[0]);
            Comparable[] comparables = (Comparable[]) sorted;
            if (comparables.length > 1) {
                Arrays.sort(comparables);
            }
            List asList = Arrays.asList(sorted);
            return asList;
        } else {
            return CollectionsKt.toList(hashes);
        }
    }

    /**
     * Registers the generated plugins unless a fragment exists whose engine came from the host,
     * which keeps plugins from being registered twice. It then binds "com.renrara/vpn" to
     * NativeChannelHandler, feeds "com.renrara/vpn_events" from PikoVpnService.statusSource, and
     * attaches a handler to "com.renrara/update_events".
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Messenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        FlutterFragment fragment = flutterFragment;
        if (fragment == null) {
            // Falls back to looking the fragment up by its "flutter_fragment" tag when the field
            // is still null.
            fragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        }
        if (fragment == null || !fragment.delegate.isFlutterEngineFromHost) {
            GeneratedPluginRegistrant.registerWith(flutterEngine);
        }
        methodChannel = new MethodChannel(messenger, "com.renrara/vpn");
        methodChannel.setMethodCallHandler(new NativeChannelHandler(9, this));
        EventChannel eventsChannel = new EventChannel(messenger, "com.renrara/vpn_events");
        eventsChannel.setStreamHandler(PikoVpnService.statusSource);
        EventChannel updateBinding = new EventChannel(messenger, "com.renrara/update_events");
        updateBinding.setStreamHandler(new crypto.hmac.ConfigurableHolder(4, this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1102 is handled; every other result passes through untouched.
        if (requestCode != 1102) {
            return;
        }
        String str;
        VpnAccessContext jniAccess;
        String engine;
        VpnPermissionDecision decision;
        CallResult result = pendingResult;
        str = pendingVpnTag;
        jniAccess = pendingVpnConfig;
        engine = pendingEngine;
        // Clearing the fields before acting keeps a later permission request from reusing this
        // request's tag, config or result.
        pendingResult = null;
        pendingVpnTag = null;
        pendingEngine = "singbox";
        pendingVpnConfig = null;

        // START needs both RESULT_OK and a tag. For example, if the user cancels the dialog, the
        // result is not RESULT_OK, so the decision is DENY and the caller gets
        // VPN_PERMISSION_DENIED.
        decision = (resultCode == RESULT_OK && str != null) ? VpnPermissionDecision.START : VpnPermissionDecision.DENY;

        int ordinal = decision.ordinal();
        if (ordinal == 0) {
            if (str == null) {
                Failures.fail("Required value was null.");
            } else if (jniAccess == null) {
                // A granted permission with no config fails rather than starting a VPN without
                // one.
                Failures.fail("Required value was null.");
            } else {
                startVpn(str, engine, jniAccess);
                // The caller is told of success only after startVpn returns.
                if (result != null) result.success(null);
            }
        } else if (ordinal == 1) {
            if (result != null) {
                result.error(
                        "VPN_PERMISSION_DENIED",
                        "VPN permission was denied.",
                        null
                );
            }
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both receivers are not exported, so other apps cannot deliver these actions to them.
        ContextCompat.registerReceiver(this, this.amneziaEventReceiver, new IntentFilter("com.renrara.app.amnezia.EVENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.xrayEventReceiver, new IntentFilter("com.renrara.app.XRAY_EVENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Reconciles the status with any already running VPN service before the launch intent is
        // processed.
        syncVpnService();
        // A notification tap opens a fresh task, so its route arrives here rather than in onNewIntent.
        onNewIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        // Cancels a pending VpnStopWaiter so it cannot run against a destroyed activity.
        VpnStopWaiter runnable = timeoutTask;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        try {
            // unregisterReceiver throws if the receiver is not registered; that error is ignored
            // so teardown continues.
            unregisterReceiver(amneziaEventReceiver);
        } catch (Throwable ignored) {
        }
        try {
            unregisterReceiver(xrayEventReceiver);
        } catch (Throwable ignored) { /* empty */ }
        // shutdownNow interrupts a running task and drops queued ones.
        backgroundExecutor.shutdownNow();
        methodChannel = null;
        super.onDestroy();
    }


    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            String deepLink = data.toString();
            if (deepLink != null) {
                // Only VIEW intents carrying our own scheme are accepted as deep links.
                if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW") || !deepLink.startsWith("renrara://")) {
                    deepLink = null;
                }
                if (deepLink != null) {
                    pendingDeepLink = deepLink;
                    // The link is not handled here; MainThreadTask runs after the delay on the
                    // main thread.
                    handler.postDelayed(new MainThreadTask(13, this), deepLinkDelayMs);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Posts the same kind of task on every resume, whether or not a link is pending.
        handler.postDelayed(new MainThreadTask(13, this), deepLinkDelayMs);
    }

    /**
     * Returns without touching the current waiter unless attempt is the current connectionAttempt
     * and connectionTag is set. Otherwise it removes the old waiter and posts a new one at once
     * with the absolute deadline. For example, startVpn at elapsedRealtime 100000 gives deadline
     * 105000.
     */
    public final void scheduleTimeout(long attempt, long deadlineMs) {
        if (connectionAttempt != attempt) {
            return;
        }
        if (connectionTag == null) {
            return;
        }
        VpnStopWaiter runnable = timeoutTask;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        VpnStopWaiter newRun = new VpnStopWaiter(attempt, this, deadlineMs);
        timeoutTask = newRun;
        handler.post(newRun);
    }

    public final void syncVpnService() {
        // Running services are checked only when a VPN network or tun interface exists; otherwise
        // the mode stays null and everything is stopped.
        boolean tunActive = hasTunInterface();
        String detectedMode = null;
        if (tunActive) {
            List<ActivityManager.RunningServiceInfo> runningServices =
                    getSystemService(ActivityManager.class).getRunningServices(Integer.MAX_VALUE);
            Sequence services = CollectionsKt.asSequence(runningServices);
            Sequence filtered = SequencesKt.filter(services, new OwnServiceFilter(this));
            Iterator iterator = filtered.iterator();
            Set class_names;
            // Collects class names into a set, with special cases for zero and one match, so
            // contains() can test each engine.
            if (!iterator.hasNext()) {
                class_names = SetsKt.emptySet();
            } else {
                String className = ((ActivityManager.RunningServiceInfo) iterator.next()).service.getClassName();
                if (!iterator.hasNext()) {
                    class_names = Collections.singleton(className);
                } else {
                    LinkedHashSet names = new LinkedHashSet<>();
                    names.add(className);
                    while (iterator.hasNext()) {
                        names.add(((ActivityManager.RunningServiceInfo) iterator.next()).service.getClassName());
                    }
                    class_names = names;
                }
            }
            // When more than one engine service is running, xray wins over amneziawg, which wins
            // over singbox.
            if (class_names.contains(XrayVpnService.class.getName())) {
                detectedMode = "xray";
            } else {
                if (class_names.contains("org.amnezia.awg.backend.GoBackend$VpnService")) {
                    detectedMode = "amneziawg";
                } else {
                    if (class_names.contains(PikoVpnService.class.getName())) {
                        detectedMode = "singbox";
                    }
                }
            }
        }
        if (detectedMode == null) {
            stopService(new Intent(this, XrayVpnService.class));
            stopService(new Intent(this, AmneziaEngineService.class));
            stopService(new Intent().setClassName(getPackageName(), "org.amnezia.awg.backend.GoBackend$VpnService"));
            amneziaRunning = false;
            // "disconnected" is published only if the status was "connected" or "connecting", so
            // an idle app publishes nothing.
            if (!PikoVpnService.connectionStatus.equals("connected") && !PikoVpnService.connectionStatus.equals("connecting")) {
                return;
            }
            String lastBackend = PikoVpnService.engineName;
            // Passes the engine name last recorded by PikoVpnService as the backend of the
            // disconnect.
            TunnelUtils.publishStatus$default("disconnected", null, false, lastBackend, 2);
        } else {
            // Republishes only when the status is "disconnected" or "error" or names a different
            // engine. For example, status "error" with xray detected publishes "connected" for
            // xray, while "connecting" on the same engine is left alone.
            if (PikoVpnService.connectionStatus.equals("disconnected") || PikoVpnService.connectionStatus.equals("error") || !Intrinsics.areEqual(PikoVpnService.engineName, detectedMode)) {
                TunnelUtils.publishStatus$default("connected", null, false, detectedMode, 6);
            }
            amneziaRunning = Intrinsics.areEqual(detectedMode, "amneziawg");
        }
    }

    /**
     * Records the tag, config and engine and sets the mode flags. It increments the attempt,
     * cancels the old waiter, sends a stop action to all three engine services whatever engine was
     * asked for, and then schedules the waiter with a deadline 5 seconds ahead.
     */
    public final void startVpn(String str, String engine, VpnAccessContext config) {
        connectionTag = str;
        connectionConfig = config;
        engineName = engine;
        amneziaMode = Intrinsics.areEqual(engine, "amneziawg");
        xrayMode = Intrinsics.areEqual(engine, "xray");
        connectionAttempt += 1L;
        long attempt = connectionAttempt;
        VpnStopWaiter runnable = timeoutTask;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        // Cleared so scheduleTimeout, called below with the new attempt, sets the only active
        // waiter.
        timeoutTask = null;
        Intent singboxStop = new Intent(this, PikoVpnService.class).setAction("com.renrara.app.vpn.STOP");
        startService(singboxStop);
        Intent amneziaDisconnect = new Intent(this, AmneziaEngineService.class).setAction("com.renrara.app.amnezia.DISCONNECT");
        startService(amneziaDisconnect);
        Intent xrayStop = new Intent(this, XrayVpnService.class).setAction("com.renrara.app.XRAY_STOP");
        startService(xrayStop);
        amneziaRunning = false;
        // connectionAttempt was just incremented and connectionTag just set, so scheduleTimeout
        // proceeds whenever the tag is not null.
        scheduleTimeout(attempt, SystemClock.elapsedRealtime() + VPN_STOP_TIMEOUT_MS);
    }
}
