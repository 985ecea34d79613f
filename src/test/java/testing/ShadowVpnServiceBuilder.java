/*
 * Robolectric shadow for VpnService.Builder that stores each setting in plain fields and lists, so
 * a test can inspect what the code under test configured. Every setter returns the real builder so
 * calls can be chained. The static last points at the shadow that most recently set a session or
 * MTU or was established, and onEstablish is a one-shot hook; reset clears both between tests.
 */
package testing;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * The host has no TUN device: records what a VpnService.Builder was given and establishes one end
 * of a pipe in its place.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * The address, route, DNS, application and network setters do not set this, so a chain that
     * never sets a session or MTU is reachable through last only after establish.
     */
    public static ShadowVpnServiceBuilder last;
    /** Runs once, at the next establish, as the system would while a tunnel comes up. */
    public static Runnable onEstablish;

    /**
     * Injected by Robolectric; returning it keeps the chain on the real builder object.
     */
    @RealObject
    private VpnService.Builder builder;
    public String session;
    public int mtu;
    /**
     * Each entry is formatted as address, slash, prefix length, so an address added with prefix 24
     * is stored ending in "/24".
     */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    public Network[] underlyingNetworks;
    /**
     * tun is handed to the service; peer is the other end, left for the test to use.
     */
    public ParcelFileDescriptor tun;
    public ParcelFileDescriptor peer;

    /**
     * Robolectric calls this between tests, so static state from one test does not reach the next.
     */
    @Resetter
    public static void reset() {
        last = null;
        onEstablish = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        last = this;
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        last = this;
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    /** As on Android, allowed and disallowed applications cannot be mixed. */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        if (!disallowed.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        if (!allowed.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = this;
        // createPipe returns the read side first, so bytes a test writes into peer are what the
        // service reads from tun.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        tun = pipe[0];
        peer = pipe[1];
        // The hook is cleared before it runs, so it fires at most once even if it calls establish
        // again or throws.
        Runnable hook = onEstablish;
        onEstablish = null;
        if (hook != null) hook.run();
        return tun;
    }
}
