/*
 * Exercises MainActivity's com.renrara/vpn method channel from the Dart side. It covers connect
 * and disconnect with their consent flow and hand-off between engines, the status stream, and the
 * helper methods for sharing, device identity, settings screens, notifications, installed apps and
 * deep links. start builds a fresh activity after resetting the static connection state, and call
 * turns key-value pairs into the argument map and returns the reply list, whose second element is
 * the value or the error code. Started services and activities are read from Robolectric's queues,
 * and idle advances the main looper clock so the delayed steps of a hand-off run.
 */
package com.renrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import app.vpn.TunnelUtils;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import transport.MessengerCore;

@RunWith(RobolectricTestRunner.class)
public class ChannelMethodsTest {
    /**
     * Rebuilt before each test; deepLinkIsConsumedOnceAndAnnouncedToDart swaps both for an
     * activity launched from a link.
     */
    MainActivity activity;
    MessengerCore dart;

    @Before
    public void start() {
        PikoVpnService.connectionStatus = "disconnected";
        PikoVpnService.engineName = "singbox";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = AppStartTest.dart(activity);
    }

    /**
     * Reads pairs two at a time; an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    List<Object> call(String method, Object... keysAndValues) {
        HashMap<String, Object> arguments = new HashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            arguments.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return dart.invokeFromDart("com.renrara/vpn", method, arguments);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Next command sent to a service, or null once the queue is empty.
     */
    Intent nextService() {
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /**
     * Registers a connected network, id 77, with the VPN transport, so the activity sees another
     * VPN still up.
     */
    void addTunnel() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(77);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
    }

    @Test
    public void connectRejectsBlankConfigAndUnsupportedIpModes() {
        // A config of only whitespace counts as blank.
        assertEquals("INVALID_CONFIG", call("connect", "config", "  ").get(1));
        // The default engine refuses ipv6Only, and amneziawg refuses ipv4Only.
        assertEquals("UNSUPPORTED_IP_MODE", call("connect", "config", "x", "ipMode", "ipv6Only").get(1));
        assertEquals("UNSUPPORTED_IP_MODE", call("connect", "config", "x", "engine", "amneziawg", "ipMode", "ipv4Only").get(1));
    }

    @Test
    public void connectStopsEveryEngineThenStartsTheChosenOneWithItsExtras() {
        // A null prepare result means consent is already granted, so connect goes ahead without
        // the consent screen.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Arrays.asList("success", null), call("connect", "config", "{}", "engine", "other", "hwid", "h1",
                "licenseKey", "k1", "isPremium", true, "apiBaseUrl", "https://api.test/", "expiresAtMs", 99L));
        // The three stops, one per engine, go out at once, before anything is started.
        assertEquals("com.renrara.app.vpn.STOP", nextService().getAction());
        assertEquals("com.renrara.app.amnezia.DISCONNECT", nextService().getAction());
        assertEquals("com.renrara.app.XRAY_STOP", nextService().getAction());
        // The start waits for the hand-off delay, and 600 ms is enough for it to be sent.
        idle(600);
        Intent start = nextService();
        assertEquals("com.renrara.app.vpn.START", start.getAction());
        // An unrecognised engine name starts the default PikoVpnService.
        assertEquals(PikoVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals("k1", start.getStringExtra("licenseKey"));
        assertTrue(start.getBooleanExtra("isPremium", false));
        assertEquals(99L, start.getLongExtra("expiresAtMs", 0));

        // The upper-case XRAY still picks Xray.
        call("connect", "config", "vless://x", "engine", "XRAY", "apiBaseUrl", "https://api.test/", "dnsMode", "google",
                "excludedPackages", new ArrayList<>(List.of("a.b")));
        // Skips the three immediate stops of this second connect.
        for (int stop = 0; stop < 3; stop++) {
            nextService();
        }
        idle(600);
        assertEquals("com.renrara.app.vpn.STOP", nextService().getAction());
        Intent xray = nextService();
        assertEquals("com.renrara.app.XRAY_START", xray.getAction());
        assertEquals("https://api.test/health", xray.getStringExtra("probeUrl"));
        assertEquals("google", xray.getStringExtra("dnsMode"));
        // No ipMode was given, so automatic is sent.
        assertEquals("automatic", xray.getStringExtra("ipMode"));
        assertEquals(List.of("a.b"), xray.getStringArrayListExtra("excludedPackages"));
    }

    @Test
    public void connectWithoutConsentWaitsForTheConsentScreen() {
        // Consent is not granted here, so the consent screen opens with request code 1102 and the
        // reply waits for its result.
        List<Object> denied = call("connect", "config", "{}");
        assertEquals(1102, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // An empty list means the call has not been answered yet.
        assertTrue(denied.isEmpty());
        // Cancelling answers the waiting call with VPN_PERMISSION_DENIED.
        activity.onActivityResult(1102, Activity.RESULT_CANCELED, null);
        assertEquals("VPN_PERMISSION_DENIED", denied.get(1));

        List<Object> granted = call("connect", "config", "{}", "engine", "amneziawg");
        activity.onActivityResult(1102, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("success", null), granted);
        // Once consent arrives a STOP goes out at once; three more intents follow after the delay,
        // and then the AmneziaWG CONNECT carrying the config unchanged.
        assertEquals("com.renrara.app.vpn.STOP", nextService().getAction());
        idle(600);
        nextService();
        nextService();
        nextService();
        Intent amnezia = nextService();
        assertEquals("com.renrara.app.amnezia.CONNECT", amnezia.getAction());
        assertEquals("{}", amnezia.getStringExtra("config"));
    }

    @Test
    public void handOffReportsAVpnThatDoesNotGoAway() {
        ShadowVpnService.setPrepareResult(null);
        List<Object> events = dart.listenFromDart("com.renrara/vpn_events");
        // The tunnel appears 100 ms after connect and is still up 600 ms later, when connect
        // reports that another VPN is active.
        call("connect", "config", "{}");
        idle(100);
        addTunnel();
        idle(600);
        assertEquals("Another VPN is active. Disconnect it and try again.", ((Map) events.get(events.size() - 1)).get("error"));

        // A second attempt while the tunnel is still up: by 4000 ms the status is error and the
        // timeout task is still set; 1200 ms later the final error names the previous VPN and the
        // connection tag has been cleared.
        call("connect", "config", "{}");
        idle(4000);
        assertEquals("error", ((Map) events.get(events.size() - 1)).get("status"));
        assertTrue(activity.timeoutTask != null);
        idle(1200);
        assertEquals("The previous VPN has not stopped. Disconnect and try again.", ((Map) events.get(events.size() - 1)).get("error"));
        assertNull(activity.connectionTag);
    }

    @Test
    public void disconnectStopsEveryEngineAndCancelsThePendingStart() {
        ShadowVpnService.setPrepareResult(null);
        call("connect", "config", "{}");
        // disconnect moves the attempt number on by exactly one, and no START follows the delay.
        long attempt = activity.connectionAttempt;
        assertEquals(Arrays.asList("success", null), call("disconnect"));
        assertEquals(attempt + 1, activity.connectionAttempt);
        assertNull(activity.connectionTag);
        idle(1000);
        List<String> actions = new ArrayList<>();
        for (Intent intent = nextService(); intent != null; intent = nextService()) {
            actions.add(intent.getAction());
        }
        assertFalse(actions.contains("com.renrara.app.vpn.START"));
        // The first three intents are the connect's stops; the disconnect's three stops follow at
        // indices 3 to 5.
        assertEquals(List.of("com.renrara.app.vpn.STOP", "com.renrara.app.amnezia.DISCONNECT", "com.renrara.app.XRAY_STOP"), actions.subList(3, 6));
    }

    @Test
    public void statusStreamSendsTheCurrentStateThenEachChangeInOrder() {
        List<Object> events = dart.listenFromDart("com.renrara/vpn_events");
        assertEquals("disconnected", ((Map) events.get(0)).get("status"));
        // Both updates are posted to the main looper, so nothing reaches the stream until the
        // looper idles.
        TunnelUtils.publishStatus("connecting", null, "xray", false);
        TunnelUtils.updateStats(7L, 5L, 3L);
        assertEquals(1, events.size());
        idle(0);
        // updateStats takes uploaded, downloaded and duration in that order, here 7, 5 and 3.
        Map latest = (Map) events.get(2);
        assertEquals("connecting", ((Map) events.get(1)).get("status"));
        assertEquals(5L, latest.get("downloadedBytes"));
        assertEquals(7L, latest.get("uploadedBytes"));
        assertEquals(3L, latest.get("durationSeconds"));
        // The statistics are static, so they are zeroed for later tests.
        TunnelUtils.updateStats(0L, 0L, 0L);
    }

    @Test
    public void shareTextNeedsTextAndOpensAChooser() {
        // Text is trimmed, so a single space is rejected and " hello " is sent as hello.
        assertEquals("INVALID_SHARE", call("shareText", "text", " ").get(1));
        assertEquals(List.of("success", true), call("shareText", "text", " hello ", "title", "Invite"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deviceBindingIdHashesPackageAndAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "");
        // Without a usable android_id the call fails with DEVICE_BINDING_UNAVAILABLE.
        assertEquals("DEVICE_BINDING_UNAVAILABLE", call("deviceBindingId").get(1));
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "abc123");
        // The expected id is the hex SHA-256 of package name, colon and android_id, here of
        // com.renrara.app:abc123.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.renrara.app:abc123".getBytes("UTF-8"));
        assertEquals(List.of("success", HexFormat.of().formatHex(digest)), call("deviceBindingId"));
    }

    @Test
    public void settingsScreensAndExternalLinks() {
        call("openVpnSettings");
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(List.of("success", true), call("openNotificationSettings"));
        assertEquals("com.renrara.app", shadowOf(activity).getNextStartedActivity().getStringExtra("android.provider.extra.APP_PACKAGE"));
        // Without install permission the call answers false and opens the settings page for the
        // app's package.
        assertEquals(List.of("success", false), call("ensureUpdateInstallPermission"));
        assertEquals(Uri.parse("package:com.renrara.app"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(List.of("success", true), call("ensureUpdateInstallPermission"));
        // ftp is rejected, and so is an https URL with no host.
        assertEquals("INVALID_URL", call("openExternalUrl", "url", "ftp://files.test/a").get(1));
        assertEquals("INVALID_URL", call("openExternalUrl", "url", "https://").get(1));
        assertEquals(List.of("success", true), call("openExternalUrl", "url", "https://renrara.test/help"));
        assertEquals(Uri.parse("https://renrara.test/help"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void notificationsEnabledAndSecureScreen() {
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(List.of("success", false), call("areNotificationsEnabled"));
        call("setSecureScreen", "enabled", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Only a real boolean true turns the flag on; the string yes clears it.
        call("setSecureScreen", "enabled", "yes");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void deviceAbisAndLabel() {
        assertEquals(List.of("success", Arrays.asList(Build.SUPPORTED_ABIS)), call("supportedUpdateAbis"));
        // The manufacturer is trimmed, and since google and Google match ignoring case the label
        // is just Google.
        ShadowBuild.setManufacturer(" google");
        ShadowBuild.setModel("Google");
        assertEquals(List.of("success", "Google"), call("deviceLabel"));
        ShadowBuild.setModel("Pixel 8");
        Settings.Global.putString(activity.getContentResolver(), "device_name", " My Phone ");
        // A device name is trimmed and joined to manufacturer and model by a middle dot, with the
        // manufacturer capitalised as Google.
        assertEquals(List.of("success", "My Phone · Google Pixel 8"), call("deviceLabel"));
    }

    /**
     * Launcher entry with a fixed label and an activity named after its package.
     */
    static ResolveInfo launcher(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void installedAppsListsOtherLauncherAppsOncePerPackageByLabel() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // org.zeta appears twice and the app's own package once.
        for (ResolveInfo info : List.of(launcher("org.zeta", "zeta"), launcher("com.renrara.app", "RenraRa"),
                launcher("org.alpha", "Alpha"), launcher("org.zeta", "Zeta Two"))) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, info);
        }
        List apps = (List) call("installedApps").get(1);
        // The app itself is left out, org.zeta keeps only its first label, and the entries are
        // ordered by label.
        assertEquals(List.of(Map.of("packageName", "org.alpha", "label", "Alpha"), Map.of("packageName", "org.zeta", "label", "zeta")), apps);
    }

    @Test
    public void phoneNotificationNeedsATitleAndOpensItsRoute() {
        assertEquals("INVALID_NOTIFICATION", call("showPhoneNotification", "title", " ").get(1));
        // Recent Android versions need this permission before a notification can be posted.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals(Arrays.asList("success", null), call("showPhoneNotification", "title", "New", "body", "Details"));
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("renrara_updates", posted.getChannelId());
        assertEquals("Details", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The intent saved behind a tap opens the inbox route.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("renrara://inbox"), open.getData());
        // Delivering it as a new intent stores the route for consumeNotificationRoute.
        activity.onNewIntent(open);
        assertEquals(List.of("success", "renrara://inbox"), call("consumeNotificationRoute"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // Unknown methods answer with a one-element notImplemented reply.
        assertEquals(List.of("notImplemented"), call("teleport"));
    }

    @Test
    public void deepLinkIsConsumedOnceAndAnnouncedToDart() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("renrara://offers/7"));
        // The activity is launched by a view intent using the app's own scheme.
        activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        dart = AppStartTest.dart(activity);
        idle(600);
        // After the delay, Dart is told that a route is waiting.
        assertEquals("notificationRoute", dart.sentToDart.get(0).method);
        assertEquals(List.of("success", "renrara://offers/7"), call("consumeNotificationRoute"));
        // A route is handed out only once, and the next call gets null.
        assertEquals(Arrays.asList("success", null), call("consumeNotificationRoute"));
        // An https link does not become a route.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://renrara.test/offers")));
        assertEquals(Arrays.asList("success", null), call("consumeNotificationRoute"));
    }
}
