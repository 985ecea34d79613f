/*
 * Runs an Android VPN service that is also the tunnel engine's platform and command-server
 * callback object. onStartCommand turns each intent into a command. For a start, it stores the
 * intent extras and the config's app exclusions, shows a foreground notification and queues the
 * start on a single worker thread. The engine then calls openTun to build the Android TUN, the
 * default interface monitor to follow the upstream network, and getInterfaces and
 * findConnectionOwner for system data. Three maps keyed by Network hold each network's
 * capabilities, link properties and availability time, and updateDefaultNetwork picks the upstream
 * from them. startGeneration, stopRequested and the lock on this coordinate starts and stops
 * across threads.
 */
package com.renrara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import dns.DnsBridge;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.builders.SetBuilder;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import crypto.hmac.ConfigurableHolder;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import k6.j_2;

import org.json.JSONArray;
import org.json.JSONObject;

import notification.NotificationAction;
import notification.NotificationBuilder;

import s5.e_2;

import startup.StartTask;

import text.StringChecks;

import transport.LocalDnsTransportAdapter;

import collections.Lists;

import vpn.DefaultNetworkCallback;
import vpn.DelayedServiceTask;
import vpn.NotificationChannelFactory;
import app.vpn.EngineStatusSource;
import app.vpn.PendingVpnTask;
import vpn.ServiceCompanion;
import app.vpn.TunnelUtils;
import vpn.VpnCommand;
import app.vpn.VpnServiceTask;

import errors.Failures;

/**
 * The public static volatile fields belong to the class, not the instance, and volatile makes a
 * write on one thread visible to reads on other threads.
 */
public final class PikoVpnService extends VpnService implements PlatformInterface, CommandServerHandler {
    public static volatile String connectionStatus = "disconnected";
    public static volatile String engineName = "singbox";
    public static volatile long uplinkBytes;
    public static volatile long downlinkBytes;
    public static volatile long connectedSince;
    public static final EngineStatusSource statusSource = new EngineStatusSource();
    public static final ServiceCompanion Companion = new ServiceCompanion();
    /**
     * In this class these three are only ever set to non-null strings: empty at construction and
     * when a START intent lacks the extra.
     */
    public String hwid;
    public String licenseKey;
    public String apiBaseUrl;
    /**
     * Replaced as a whole on each START with the set parsed from the config, never changed in
     * place, so the volatile reference is all a reader needs. openTun merges it with the engine's
     * own exclude list.
     */
    public volatile Set excludedPackages;
    /**
     * Cleared by a START and set by disconnect. openTun checks it before building, after establish
     * and again under the lock. A stop that lands while the tunnel is being built therefore ends
     * with the new descriptor closed.
     */
    public volatile boolean stopRequested;
    public ConnectivityManager connectivityManager;
    public InterfaceUpdateListener defaultInterfaceListener;
    /**
     * The upstream chosen by updateDefaultNetwork, or null when nothing is usable.
     * defaultTransport holds 1 for Wi-Fi, 0 for cellular, -2 for any other transport and -1 before
     * any pick. networkLost is true after a pick found no network.
     */
    public volatile Network defaultNetwork;
    public volatile int defaultTransport;
    public volatile boolean networkLost;
    /**
     * All three handlers post to the main looper, so their tasks run one at a time on the main
     * thread. Keeping them separate lets each group of tasks be cancelled on its own handler.
     */
    public final Handler routeHandler;
    /**
     * A single thread, so start and stop tasks run in the order they were queued and never
     * overlap.
     */
    public final ExecutorService workerExecutor;
    /**
     * Incremented by every start command, revoke and engine stop. The new value is handed to the
     * worker task created for that call.
     */
    public final AtomicLong startGeneration;
    public final Handler monitorHandler;
    public CommandServer commandServer;
    public Long premiumExpiresAtMs;
    public boolean isPremium;
    /**
     * LinkedHashMap keeps insertion order, so "first" in the fallbacks of updateDefaultNetwork
     * means the earliest network still present. The maps are not synchronized and are emptied in
     * closeDefaultInterfaceMonitor.
     */
    public final LinkedHashMap<Network, NetworkCapabilities> capabilitiesByNetwork;
    public final LinkedHashMap<Network, LinkProperties> linkPropertiesByNetwork;
    public final LinkedHashMap<Network, Long> availableSinceByNetwork;
    public final Handler startHandler;
    public long trafficCheckpoint;
    public long sessionStartMs;
    public long monitorStart;
    /**
     * 300000 ms is five minutes.
     */
    public final long staleIntervalMs;
    public final DelayedServiceTask retryTask;
    public final DelayedServiceTask timeoutTask;
    public final VpnServiceTask reselectTask;
    public final VpnServiceTask clearTask;
    public final DefaultNetworkCallback networkCallback;
    /**
     * The open TUN, owned by this service once openTun stores it. closeTun swaps it to null under
     * the lock so only one caller closes it. updateDefaultNetwork also uses it as the sign that
     * the VPN is up before it sets underlying networks.
     */
    public volatile ParcelFileDescriptor tunDescriptor;

    /**
     * The Runnable tasks are created once here, so the removeCallbacks calls elsewhere cancel the
     * same instances that were posted.
     */
    public PikoVpnService() {
        this.hwid = "";
        this.licenseKey = "";
        this.apiBaseUrl = "";
        this.excludedPackages = SetsKt.emptySet();
        this.isPremium = false;
        // -1 marks no pick yet, so the first pick is never counted as a transport change.
        this.defaultTransport = -1;
        this.routeHandler = new Handler(Looper.getMainLooper());
        this.workerExecutor = Executors.newSingleThreadExecutor();
        this.startGeneration = new AtomicLong(0L);
        this.monitorHandler = new Handler(Looper.getMainLooper());
        this.capabilitiesByNetwork = new LinkedHashMap<>();
        this.linkPropertiesByNetwork = new LinkedHashMap<>();
        this.availableSinceByNetwork = new LinkedHashMap<>();
        this.startHandler = new Handler(Looper.getMainLooper());
        this.staleIntervalMs = 300000L;
        this.retryTask = new DelayedServiceTask(this, 0);
        this.timeoutTask = new DelayedServiceTask(this, 1);
        this.reselectTask = new VpnServiceTask(this, 0);
        this.clearTask = new VpnServiceTask(this, 1);
        this.networkCallback = new DefaultNetworkCallback(0, this);
    }

    // Internet, validated, not suspended and not a VPN.
    public static boolean isUsable(NetworkCapabilities capabilities) {
        return capabilities.hasCapability(12)
                && capabilities.hasCapability(16)
                && capabilities.hasCapability(21)
                && capabilities.hasCapability(15);
    }

    // Picks the upstream network: Wi-Fi that has been available for 3 s, else the current one,
    // else cellular, else Wi-Fi, else the first usable network.
    public final void updateDefaultNetwork() {
        // The first pass keeps, in map order, only networks that have capabilities, an interface
        // name and pass isUsable. Every later step picks from this list alone.
        List<Network> networks = new ArrayList<>();
        Iterator<?> iterator = this.capabilitiesByNetwork.keySet().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Object next = iterator.next();
            Network network = (Network) next;
            NetworkCapabilities capabilities = this.capabilitiesByNetwork.get(network);
            if (capabilities != null) {
                LinkProperties linkProperties = this.linkPropertiesByNetwork.get(network);
                String name = linkProperties != null ? linkProperties.getInterfaceName() : null;
                if (name != null && isUsable(capabilities)) {
                    networks.add((Network) next);
                }
            }
        }
        // elapsedRealtime is monotonic and counts deep sleep, so a wall-clock change cannot age a
        // network.
        long nowMs = SystemClock.elapsedRealtime();
        int wifiTransport = 1;
        Object bestNetwork = null;
        for (Object candidate : networks) {
            Network network = (Network) candidate;
            NetworkCapabilities capabilities = this.capabilitiesByNetwork.get(network);
            if (capabilities == null) {
                continue;
            }
            Long availableSince = this.availableSinceByNetwork.get(network);
            // A network with no recorded time gets nowMs, an age of 0, so it fails the 3 s test.
            // Example: available at 10000 ms and checked at 12500 ms gives age 2500, skipped. At
            // 13000 ms the age is 3000, so it is picked.
            long since = availableSince != null ? availableSince.longValue() : nowMs;
            if (capabilities.hasTransport(1) && nowMs - since >= 3000L) {
                bestNetwork = candidate;
                break;
            }
        }
        Network selectedNetwork = (Network) bestNetwork;
        Network currentNetwork = this.defaultNetwork;
        // The current network stays a candidate only while it is still in the usable list.
        Network finalSelectedNetwork = currentNetwork != null && networks.contains(currentNetwork) ? currentNetwork : null;
        if (finalSelectedNetwork != null) {
            NetworkCapabilities currentCapabilities = this.capabilitiesByNetwork.get(finalSelectedNetwork);
            // A current Wi-Fi network beats a newly settled Wi-Fi, so the upstream does not hop
            // between Wi-Fi networks. A current non-Wi-Fi network is kept only when no Wi-Fi has
            // been up for 3 s.
            if (currentCapabilities != null && currentCapabilities.hasTransport(1)) {
                selectedNetwork = finalSelectedNetwork;
            } else if (selectedNetwork == null) {
                selectedNetwork = finalSelectedNetwork;
            }
        } else if (selectedNetwork == null) {
            // These fallbacks run only when there is no usable current network. The order is
            // cellular, then Wi-Fi of any age, then the first network in the list.
            Object byteTransport = null;
            Iterator<?> iterator2 = networks.iterator();
            while (true) {
                if (!iterator2.hasNext()) {
                    break;
                }
                Object networkCandidate = iterator2.next();
                Network network = (Network) networkCandidate;
                NetworkCapabilities capabilities = this.capabilitiesByNetwork.get(network);
                if (capabilities != null && capabilities.hasTransport(0)) {
                    byteTransport = networkCandidate;
                    break;
                }
            }
            selectedNetwork = (Network) byteTransport;
            if (selectedNetwork == null) {
                Object wifiCandidate = null;
                Iterator<?> iterator3 = networks.iterator();
                while (true) {
                    if (!iterator3.hasNext()) {
                        break;
                    }
                    Object networkCandidate = iterator3.next();
                    Network network = (Network) networkCandidate;
                    NetworkCapabilities capabilities = this.capabilitiesByNetwork.get(network);
                    if (capabilities != null && capabilities.hasTransport(wifiTransport)) {
                        wifiCandidate = networkCandidate;
                        break;
                    }
                }
                selectedNetwork = (Network) wifiCandidate;
                if (selectedNetwork == null) {
                    selectedNetwork = networks.isEmpty() ? null : networks.get(0);
                }
            }
        }
        // Nothing usable: the pick is cleared and networkLost is set. That makes the next
        // successful pick schedule a reselect. The engine's listener gets an empty name and index
        // -1.
        if (selectedNetwork == null) {
            this.defaultNetwork = null;
            this.networkLost = true;
            if (this.tunDescriptor != null) {
                try {
                    // With null, the system routes the VPN over whatever its default network is.
                    // This is only attempted while a TUN is open.
                    setUnderlyingNetworks(null);
                } catch (Throwable ignored) {
                    // No active upstream network.
                }
            }
            InterfaceUpdateListener listener = this.defaultInterfaceListener;
            if (listener != null) {
                listener.updateDefaultInterface("", -1, false, false);
            }
        } else {
            // The chosen network came from the filtered list, which only admits networks with both
            // map entries, so these lookups find values while the maps are unchanged.
            NetworkCapabilities capabilities = this.capabilitiesByNetwork.get(selectedNetwork);
            if (capabilities == null) {
                Failures.fail("Required value was null.");
                return;
            }
            NetworkCapabilities nonNullCapabilities = capabilities;
            LinkProperties linkProperties = this.linkPropertiesByNetwork.get(selectedNetwork);
            if (linkProperties == null) {
                Failures.fail("Required value was null.");
                return;
            }
            LinkProperties nonNullLinkProperties = linkProperties;
            // Picking the same network again changes no state and notifies nobody.
            if (!Intrinsics.areEqual(this.defaultNetwork, selectedNetwork)) {
                boolean wasNetworkLost = this.networkLost;
                int previousTransport = this.defaultTransport;
                // Example: a network with both Wi-Fi and cellular transports counts as Wi-Fi (1).
                // A network with neither gets -2.
                int nextTransport = nonNullCapabilities.hasTransport(1) ? 1 : nonNullCapabilities.hasTransport(0) ? 0 : -2;
                this.defaultNetwork = selectedNetwork;
                this.defaultTransport = nextTransport;
                this.networkLost = false;
                String interfaceName = nonNullLinkProperties.getInterfaceName();
                if (interfaceName != null) {
                    int interfaceIndex;
                    Object indexResult;
                    try {
                        // getByName returns null for an interface that no longer exists, so
                        // getIndex then throws. That, like any other failure, falls back to index
                        // -1.
                        indexResult = NetworkInterface.getByName(interfaceName).getIndex();
                    } catch (Throwable throwable) {
                        indexResult = new Result.Failure(throwable);
                    }
                    if (indexResult instanceof Result.Failure) {
                        indexResult = -1;
                    }
                    interfaceIndex = ((Number) indexResult).intValue();
                    InterfaceUpdateListener listener = this.defaultInterfaceListener;
                    if (listener != null) {
                        listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false);
                    }
                    if (this.tunDescriptor != null) {
                        Object publishResult;
                        try {
                            // Only done while a TUN is open. openTun passes defaultNetwork to its
                            // builder, so a tunnel opened later starts on the current pick.
                            publishResult = setUnderlyingNetworks(new Network[]{selectedNetwork});
                        } catch (Throwable throwable) {
                            publishResult = new Result.Failure(throwable);
                        }
                        Throwable failure = e_2.a(publishResult);
                        if (failure != null) {
                            Log.w("PikoVpnService", "Unable to publish VPN upstream network", failure);
                        }
                    }
                    // Reselect is posted 750 ms later only when monitorStart is non-zero and
                    // either the last pick had found nothing or the transport changed from a known
                    // one. Removing it first keeps at most one pending. Example: Wi-Fi (1) to
                    // cellular (0) posts it, but the first pick after startup (previous -1) does
                    // not.
                    if (this.monitorStart != 0L
                            && (wasNetworkLost
                            || (previousTransport != -1 && previousTransport != nextTransport))) {
                        this.routeHandler.removeCallbacks(this.reselectTask);
                        this.routeHandler.postDelayed(this.reselectTask, 750L);
                    }
                }
            }
        }
    }

    /**
     * Cancels pending tasks on all three handlers, zeroes the stats, releases the TUN, then stops
     * and closes the command server. The two server calls are guarded separately, so a failure in
     * closeService does not skip close. The field is cleared either way.
     */
    public final void resetState() {
        this.routeHandler.removeCallbacks(this.reselectTask);
        this.networkLost = false;
        this.startHandler.removeCallbacks(this.retryTask);
        this.monitorHandler.removeCallbacks(this.timeoutTask);
        this.monitorStart = 0L;
        TunnelUtils.updateStats(0L, 0L, 0L);
        closeTun();
        try {
            CommandServer server = this.commandServer;
            if (server != null) {
                server.closeService();
            }
        } catch (Throwable ignored) {
        }
        try {
            CommandServer server = this.commandServer;
            if (server != null) {
                server.close();
            }
        } catch (Throwable ignored) {
        }
        this.commandServer = null;
    }

    /**
     * Sets stopRequested first so an openTun in progress gives up its tunnel. It then closes the
     * TUN on the caller's thread and leaves the foreground state. The rest of the stop is queued
     * on the worker, behind any start task already there. Only the second status update carries
     * the running flag.
     */
    public final void disconnect(long generation, boolean running) {
        this.stopRequested = true;
        TunnelUtils.publishSingboxStatus$default(6, "disconnecting", null, false);
        closeTun();
        TunnelUtils.publishSingboxStatus$default(2, "disconnected", null, running);
        stopForeground(1);
        this.workerExecutor.execute(new PendingVpnTask(generation, this));
    }

    /**
     * Takes and clears the descriptor under the lock openTun uses to store it, then closes it
     * outside the lock. A second call finds null and does nothing. A close failure is logged,
     * never thrown.
     */
    public final void closeTun() {
        ParcelFileDescriptor descriptor;
        synchronized (this) {
            descriptor = this.tunDescriptor;
            this.tunDescriptor = null;
        }
        if (descriptor != null) {
            Object closeResult;
            try {
                descriptor.close();
                closeResult = Unit.INSTANCE;
            } catch (Throwable throwable) {
                closeResult = new Result.Failure(throwable);
            }
            if (!(closeResult instanceof Result.Failure)) {
                Log.i("PikoVpnService", "Android TUN released");
            }
            Throwable failure = e_2.a(closeResult);
            if (failure != null) {
                Log.w("PikoVpnService", "Unable to close Android TUN", failure);
            }
        }
    }

    /**
     * Builds the ongoing status notification with the given text. Tapping it opens the app's
     * launch activity. Its Disconnect action sends a STOP intent back to this service with
     * notificationAction set. From API 26 the channel is created first, since a notification needs
     * an existing channel; creating the same channel again is allowed.
     */
    public final Notification buildNotification(String message) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = NotificationChannelFactory.createChannel();
            manager.createNotificationChannel(channel);
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, launchIntent, 201326592);
        Intent stopIntent = new Intent(this, PikoVpnService.class);
        stopIntent.setAction("com.renrara.app.vpn.STOP");
        // onStartCommand passes this extra on as disconnect's running flag.
        stopIntent.putExtra("notificationAction", true);
        PendingIntent disconnectIntent = PendingIntent.getService(this, 1102, stopIntent, 201326592);
        NotificationBuilder builder = new NotificationBuilder(this, "renrara_vpn");
        builder.notification.icon = R.drawable.ic_stat_renrara;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("RenraRa");
        builder.contentText = NotificationBuilder.limitCharSequenceLength(message);
        // Ongoing notification.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.contentIntent = openIntent;
        builder.actions.add(new NotificationAction(R.drawable.ic_stat_renrara, "Disconnect", disconnectIntent));
        Notification notification = builder.build();
        return notification;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Fetched once here. Every later use of connectivityManager relies on onCreate having run
        // first.
        Object result = this.getSystemService(ConnectivityManager.class);
        this.connectivityManager = (ConnectivityManager) result;
    }

    @Override
    public final void onDestroy() {
        // Releases the session even without a prior stop. shutdownNow then interrupts a running
        // worker task and drops queued ones, so no start runs after the service is gone.
        this.resetState();
        TunnelUtils.publishSingboxStatus$default(6, "disconnected", null, false);
        this.workerExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // The system calls this when the VPN is taken away, for example by another VPN app. A
        // fresh generation is taken, as for any other stop.
        this.disconnect(this.startGeneration.incrementAndGet(), false);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Only logs, so swiping the app away leaves the tunnel running.
        Log.i("PikoVpnService", "App task removed; keeping active VPN service");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final int onStartCommand(Intent intent, int startFlags, int startId) {
        String config = intent != null ? intent.getStringExtra("config") : null;
        long generation = this.startGeneration.incrementAndGet();
        VpnCommand command;
        String action = intent != null ? intent.getAction() : null;
        command = Intrinsics.areEqual(action, "com.renrara.app.vpn.STOP") ? VpnCommand.STOP :
                Intrinsics.areEqual(action, "com.renrara.app.vpn.START") ?
                        (config != null && !StringChecks.isBlank(config) ? VpnCommand.START : VpnCommand.REJECT_MISSING_CONFIG) :
                        VpnCommand.RESET_DISCONNECTED;
        // 2 is START_NOT_STICKY.
        switch (command) {
            case START:
                if (intent == null) {
                    Failures.fail("Required value was null.");
                    return 0;
                }
                // Cleared before the worker starts, so the new openTun is allowed to proceed.
                this.stopRequested = false;
                if (config == null) {
                    Failures.fail("Required value was null.");
                    return 0;
                }
                this.excludedPackages = parseSeparateInboundExclusions(config);
                String extraHwid = intent.getStringExtra("hwid");
                this.hwid = extraHwid != null ? extraHwid : "";
                String extraKey = intent.getStringExtra("licenseKey");
                this.licenseKey = extraKey != null ? extraKey : "";
                this.isPremium = intent.getBooleanExtra("isPremium", false);
                String extraBase = intent.getStringExtra("apiBaseUrl");
                this.apiBaseUrl = j_2.o0(extraBase != null ? extraBase : "", '/');
                long expiresAtMs = intent.getLongExtra("expiresAtMs", -1L);
                // Zero or negative, including the -1 default when the extra is missing, stores
                // null instead of a time.
                this.premiumExpiresAtMs = expiresAtMs > 0L ? Long.valueOf(expiresAtMs) : null;
                // The notification is shown before the slow start work is queued, so the service
                // is in the foreground at once.
                startForeground(1101, this.buildNotification("Connecting…"));
                TunnelUtils.publishSingboxStatus$default(6, "connecting", null, false);
                // The config and generation go to the single worker. onStartCommand returns
                // without waiting for the tunnel.
                this.workerExecutor.execute(new StartTask(generation, this, config));
                return 2;
            case STOP:
                this.disconnect(generation, intent != null && intent.getBooleanExtra("notificationAction", false));
                return 2;
            case REJECT_MISSING_CONFIG:
                TunnelUtils.publishSingboxStatus$default(4, "error", "Missing VPN configuration.", false);
                // stopSelf with this startId stops the service only if no later start command has
                // arrived.
                stopSelf(startId);
                return 2;
            case RESET_DISCONNECTED:
                TunnelUtils.publishSingboxStatus$default(6, "disconnected", null, false);
                stopSelf(startId);
                return 2;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returns VpnService's own binder, which the system uses to bind the VPN.
        return super.onBind(intent);
    }

    /**
     * Shared by the platform callbacks this service does not provide. The return statements after
     * its calls are never reached.
     */
    public static void unsupported() {
        throw new UnsupportedOperationException("Platform feature is not enabled in RenraRa.");
    }

    @Override
    public final void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        this.defaultInterfaceListener = listener;
        ConnectivityManager connectivity = this.connectivityManager;
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(12)
                .addCapability(15)
                .build();
        // From API 26 the callbacks arrive on routeHandler, the thread that runs clearTask.
        if (Build.VERSION.SDK_INT >= 26) {
            connectivity.registerNetworkCallback(request, this.networkCallback, this.routeHandler);
        } else {
            // The handler overload exists only from API 26, so older systems get callbacks on a
            // thread chosen by ConnectivityManager.
            connectivity.registerNetworkCallback(request, this.networkCallback);
        }
    }

    @Override
    public final void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The listener is dropped only if it is the one registered, so closing an older monitor
        // cannot detach a newer one.
        if (this.defaultInterfaceListener == listener) {
            this.defaultInterfaceListener = null;
        }
        try {
            ConnectivityManager connectivity = this.connectivityManager;
            // Unregistering a callback that is not registered throws IllegalArgumentException,
            // which is ignored here.
            connectivity.unregisterNetworkCallback(this.networkCallback);
        } catch (Throwable ignored) {
        }
        // The maps and the chosen network are cleared so a later monitor starts with no
        // remembered networks, and its first pick notifies its listener.
        this.defaultNetwork = null;
        this.defaultTransport = -1;
        this.capabilitiesByNetwork.clear();
        this.linkPropertiesByNetwork.clear();
        this.availableSinceByNetwork.clear();
        this.routeHandler.removeCallbacks(this.clearTask);
    }

    @Override
    public final NetworkInterfaceIterator getInterfaces() throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        ArrayList<NetworkInterface> nativeInterfaces = Collections.list(networkInterfaces);
        ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(nativeInterfaces, 10));

        for (NetworkInterface nativeInterface : nativeInterfaces) {
            io.nekohasekai.libbox.NetworkInterface networkInterface = new io.nekohasekai.libbox.NetworkInterface();
            networkInterface.setName(nativeInterface.getName());
            networkInterface.setIndex(nativeInterface.getIndex());

            Object mtuResult;
            try {
                mtuResult = nativeInterface.getMTU();
            } catch (Throwable throwable) {
                mtuResult = new Result.Failure(throwable);
            }
            if (mtuResult instanceof Result.Failure) {
                mtuResult = 1500;
            }
            networkInterface.setMTU(((Number) mtuResult).intValue());

            List<InterfaceAddress> interfaceAddresses = nativeInterface.getInterfaceAddresses();
            ArrayList<String> addressResult = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(interfaceAddresses, 10));
            for (InterfaceAddress address : interfaceAddresses) {
                String hostAddress = address.getAddress().getHostAddress();
                if (hostAddress == null) {
                    hostAddress = "";
                }
                addressResult.add(StringsKt.substringBefore(hostAddress, '%', hostAddress) + "/" + address.getNetworkPrefixLength());
            }
            networkInterface.setAddresses(new ListStringIterator(addressResult));

            // An up interface is reported as both up and running; a down one starts with no flags.
            int flags = nativeInterface.isUp() ? OsConstants.IFF_UP | OsConstants.IFF_RUNNING : 0;
            if (nativeInterface.isLoopback()) {
                flags |= OsConstants.IFF_LOOPBACK;
            }

            if (nativeInterface.isPointToPoint()) {
                flags |= OsConstants.IFF_POINTOPOINT;
            }

            if (nativeInterface.supportsMulticast()) {
                flags |= OsConstants.IFF_MULTICAST;
            }

            networkInterface.setFlags(flags);
            networkInterface.setType(3);
            networkInterface.setDNSServer(new ListStringIterator(Lists.EMPTY));
            networkInterface.setMetered(false);
            result.add(networkInterface);
        }

        return new ConfigurableHolder(result);
    }

    @Override
    public final boolean underNetworkExtension() {
        return false;
    }

    @Override
    public final boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public final void autoDetectInterfaceControl(int fd) {
        // protect sends this socket's traffic around the VPN, so the engine's own upstream
        // connections do not loop back into the tunnel.
        this.protect(fd);
    }

    @Override
    public final ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        if (Build.VERSION.SDK_INT < 29) {
            Failures.fail("Connection owner lookup is unsupported.");
            return null;
        } else {
            ConnectivityManager connectivity = this.connectivityManager;
            int uid = connectivity.getConnectionOwnerUid(
                    ipProtocol,
                    new InetSocketAddress(sourceAddress, sourcePort),
                    new InetSocketAddress(destinationAddress, destinationPort)
            );
            ConnectionOwner owner = new ConnectionOwner();
            owner.setUserId(uid);
            String[] packageNames = this.getPackageManager().getPackagesForUid(uid);
            List packages = packageNames != null
                    ? (List) ArraysKt.asList(packageNames)
                    : (List) Lists.EMPTY;
            String firstPackage = !packages.isEmpty() ? (String) packages.get(0) : null;
            owner.setUserName(firstPackage != null ? firstPackage : "");
            owner.setAndroidPackageNames(new ListStringIterator(packages));
            return owner;
        }
    }

    /**
     * Collects every trimmed, non-empty exclude_package entry from all inbounds into one set, so
     * duplicates collapse. Inbounds that are not objects and missing arrays are skipped. Any parse
     * failure is logged and yields the empty set. Example: arrays [" a.b ", ""] and ["a.b"] give
     * the set {a.b}.
     */
    private static Set<String> parseSeparateInboundExclusions(String configJson) {
        Object emptySet = SetsKt.emptySet();
        Object result;
        try {
            JSONArray inbounds = (new JSONObject(configJson)).optJSONArray("inbounds");
            if (inbounds == null) {
                result = emptySet;
            } else {
                SetBuilder packages = new SetBuilder();
                int count = inbounds.length();
                for (int index = 0; index < count; ++index) {
                    JSONObject inbound = inbounds.optJSONObject(index);
                    if (inbound == null) {
                        continue;
                    }

                    JSONArray excluded = inbound.optJSONArray("exclude_package");
                    if (excluded == null) {
                        continue;
                    }

                    int excludedCount = excluded.length();
                    for (int excludedIndex = 0; excludedIndex < excludedCount; ++excludedIndex) {
                        String rawPackage = excluded.optString(excludedIndex);
                        String trimmed = StringsKt.trim(rawPackage).toString();
                        String packageName = trimmed.length() > 0 ? trimmed : null;
                        if (packageName != null) {
                            packages.add(packageName);
                        }
                    }
                }

                // Freeze the builder; an empty result becomes the shared empty set.
                result = packages.build();
            }
        } catch (Throwable throwable) {
            result = new Result.Failure(throwable);
        }
        Throwable failure = e_2.a(result);
        if (failure != null) {
            Log.w("PikoVpnService", "Unable to read Android VPN app exclusions", failure);
        }

        return (Set<String>) (!(result instanceof Result.Failure) ? result : emptySet);
    }

    @Override
    public final void serviceStop() {
        this.disconnect(this.startGeneration.incrementAndGet(), false);
    }

    @Override
    public final void writeDebugMessage(String message) {
    }

    @Override
    public final WIFIState readWIFIState() {
        return null;
    }

    @Override
    public final void clearDNSCache() {
    }

    @Override
    public final void sendNotification(io.nekohasekai.libbox.Notification notification) {
    }

    @Override
    public final LocalDNSTransport localDNSTransport() {
        // A new transport object is built on every call.
        return new LocalDnsTransportAdapter(2, new DnsBridge(this, 1));
    }

    @Override
    public final void startNeighborMonitor(NeighborUpdateListener listener) {
        unsupported();
    }

    @Override
    public final void closeNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public final void registerMyInterface(String name) {
    }

    @Override
    public final int openTun(TunOptions options) throws IOException {
        Log.i("PikoVpnService", "Opening Android TUN");
        if (this.stopRequested) {
            Failures.fail("VPN start was cancelled.");
            return 0;
        } else if (VpnService.prepare(this) != null) {
            Failures.fail("Android VPN permission is missing.");
            return 0;
        } else {
            Builder builder = (new Builder()).setSession("RenraRa").setMtu(options.getMTU());
            Network network = this.defaultNetwork;
            if (network != null) {
                // The new tunnel starts on the network already picked, without waiting for the
                // next updateDefaultNetwork.
                builder.setUnderlyingNetworks(new Network[]{network});
            }

            if (Build.VERSION.SDK_INT >= 29) {
                builder.setMetered(false);
            }

            RoutePrefixIterator inet4Addresses = options.getInet4Address();
            while (inet4Addresses.hasNext()) {
                RoutePrefix address = inet4Addresses.next();
                builder.addAddress(address.address(), address.prefix());
            }

            RoutePrefixIterator inet6Addresses = options.getInet6Address();
            while (inet6Addresses.hasNext()) {
                RoutePrefix address = inet6Addresses.next();
                builder.addAddress(address.address(), address.prefix());
            }

            // Without autoRoute only addresses are set: no DNS servers, routes or per-app rules
            // are added.
            if (options.getAutoRoute()) {
                StringIterator dnsServers = options.getDNSServerAddress();
                while (dnsServers.hasNext()) {
                    String dns = dnsServers.next();
                    if (!StringChecks.isBlank(dns)) {
                        builder.addDnsServer(dns);
                    }
                }

                RoutePrefixIterator inet4Routes = options.getInet4RouteRange();
                while (inet4Routes.hasNext()) {
                    RoutePrefix route = inet4Routes.next();
                    builder.addRoute(route.address(), route.prefix());
                }

                RoutePrefixIterator inet6Routes = options.getInet6RouteRange();
                while (inet6Routes.hasNext()) {
                    RoutePrefix route = inet6Routes.next();
                    builder.addRoute(route.address(), route.prefix());
                }

                StringIterator includedPackages = options.getIncludePackage();
                while (includedPackages.hasNext()) {
                    try {
                        // addAllowedApplication throws for a package that is not installed; such
                        // entries are skipped.
                        builder.addAllowedApplication(includedPackages.next());
                    } catch (Throwable ignored) {
                    }
                }

                // Excludes merge the engine's list with the config's excludedPackages, and the set
                // drops duplicates. VpnService.Builder rejects disallowed apps once any allowed
                // app was added. In that case each exclusion fails and is only logged.
                StringIterator excludedPackageIterator = options.getExcludePackage();
                SetBuilder packages = new SetBuilder();
                while (excludedPackageIterator.hasNext()) {
                    packages.add(excludedPackageIterator.next());
                }

                packages.addAll(this.excludedPackages);
                // Freeze the builder; an empty result becomes the shared empty set.
                Iterator iterator = packages.build().iterator();

                while (iterator.hasNext()) {
                    String excludedPackage = (String) iterator.next();

                    Object exclusionResult;
                    try {
                        exclusionResult = builder.addDisallowedApplication(excludedPackage);
                    } catch (Throwable throwable) {
                        exclusionResult = new Result.Failure(throwable);
                    }

                    Throwable failure = e_2.a(exclusionResult);
                    if (failure != null) {
                        Log.w("PikoVpnService", "Unable to exclude an app from the VPN", failure);
                    }
                }
            }

            // establish returns null when the app is not prepared or consent was revoked in the
            // meantime.
            ParcelFileDescriptor descriptor = builder.establish();
            if (descriptor == null) {
                Failures.fail("Unable to establish Android VPN tunnel.");
                return 0;
            } else if (this.stopRequested) {
                descriptor.close();
                Failures.fail("VPN start was cancelled.");
                return 0;
            } else {
                Log.i("PikoVpnService", "Android TUN established");
                // Same lock as closeTun, so storing here and clearing there cannot interleave.
                synchronized (this) {
                    if (this.stopRequested) {
                        descriptor.close();
                        throw new IllegalStateException("VPN start was cancelled.");
                    }

                    this.tunDescriptor = descriptor;
                }

                // The fd stays owned by the ParcelFileDescriptor, so closing tunDescriptor later
                // also ends this number.
                return descriptor.getFd();
            }
        }
    }

    @Override
    public final String readSystemSSHHostKey() {
        unsupported();
        return null;
    }

    @Override
    public final SystemProxyStatus getSystemProxyStatus() {
        // Reports the system proxy as unavailable and off; setSystemProxyEnabled below ignores its
        // argument.
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }

    @Override
    public final void setSystemProxyEnabled(boolean isEnabled) {
    }

    @Override
    public final String lookupSFTPServer() {
        unsupported();
        return null;
    }

    @Override
    public final void serviceReload() {
    }

    @Override
    public final int connectSSHAgent() {
        unsupported();
        return 0;
    }

    @Override
    public final ShellSession openShellSession(PlatformUser user, String term, StringIterator env, String workingDir, int port, int backend) {
        unsupported();
        return null;
    }

    @Override
    public final void checkPlatformShell() {
        unsupported();
    }

    @Override
    public final BridgeSession createBridge(BridgeOptions opt) {
        unsupported();
        return null;
    }

    @Override
    public final void triggerNativeCrash() {
        unsupported();
    }

    @Override
    public final PlatformUser lookupUser(String name) {
        unsupported();
        return null;
    }

    @Override
    public final boolean usePlatformShell() {
        return false;
    }

    @Override
    public final boolean usePlatformBridge() {
        return false;
    }

    @Override
    public final String tailscaleHostname() {
        // A fixed hostname, the same string openTun sets as the VPN session name.
        return "RenraRa";
    }

    @Override
    public final void cancelNotification(String identifier, int typeID) {
    }

    @Override
    public final boolean includeAllNetworks() {
        return false;
    }
}
