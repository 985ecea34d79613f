/*
 * Starts MainActivity under Robolectric and checks app start-up: the application's notification
 * channel and Libbox setup, the channels and receivers the activity registers and drops on
 * destroy, and what Dart gets back for status and engine queries. dart unwraps the activity's
 * binary messenger into the MessengerCore test double that tests use to call methods and listen to
 * streams, and the other test classes reuse it. resetState puts back the static connection status
 * and engine name before each test, since the answers depend on them.
 */
package com.renrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import crypto.hmac.ConfigurableHolder;

import io.nekohasekai.libbox.Libbox;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import transport.MessengerCore;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Casts the messenger to ConfigurableHolder and returns its value as a MessengerCore; the cast
     * fails if the engine was set up with any other messenger.
     */
    static MessengerCore dart(MainActivity activity) {
        return (MessengerCore) ((ConfigurableHolder) activity.engine.dartExecutor.binaryMessenger).value;
    }

    @org.junit.Before
    public void resetState() {
        PikoVpnService.connectionStatus = "disconnected";
        PikoVpnService.engineName = "singbox";
    }

    /** The README's start example: Android starts the app, Dart asks for the state and listens. */
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessengerCore dart = dart(activity);
        // Replies come back as lists whose first element marks success and whose second carries
        // the value.
        List<Object> status = dart.invokeFromDart("com.renrara/vpn", "status", null);
        List<Object> engine = dart.invokeFromDart("com.renrara/vpn", "engine", null);
        List<Object> events = dart.listenFromDart("com.renrara/vpn_events");
        // Printed so that the exchange shows up in the test output.
        System.out.println("status -> " + status);
        System.out.println("engine -> " + engine);
        System.out.println("vpn_events -> " + events.get(0));
        assertEquals(List.of("success", "disconnected"), status);
        assertEquals("disconnected", ((Map) events.get(0)).get("status"));
    }

    @Test
    public void applicationStartCreatesUpdateChannelAndSetsUpLibbox() {
        RenraRaApplication app = (RenraRaApplication) org.robolectric.RuntimeEnvironment.getApplication();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("renrara_updates"));
        // Libbox gets the files, external files and cache directories as its base, working and
        // temp paths.
        assertEquals(app.getFilesDir().getPath(), Libbox.lastOptions.basePath);
        assertEquals(app.getExternalFilesDir(null).getPath(), Libbox.lastOptions.workingPath);
        assertEquals(app.getCacheDir().getPath(), Libbox.lastOptions.tempPath);
        assertEquals(Locale.getDefault().toLanguageTag(), Libbox.locale);
    }

    @Test
    public void activityRegistersReceiversAndChannelsAndCleansUpOnDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MessengerCore dart = dart(activity);
        for (String channel : List.of("com.renrara/vpn", "com.renrara/vpn_events", "com.renrara/update_events")) {
            assertTrue(channel, dart.handlers.containsKey(channel));
        }
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("com.renrara.app.XRAY_EVENT")));
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("com.renrara.app.amnezia.EVENT")));
        List<Object> progress = dart.listenFromDart("com.renrara/update_events");
        // Unlike vpn_events, listening to update_events sends no initial event.
        assertEquals(0, progress.size());
        assertNotNull(activity.eventSink);

        // Destroying the activity must shut down its executor, drop the method channel and
        // unregister its receivers.
        controller.destroy();
        assertTrue(activity.backgroundExecutor.isShutdown());
        assertNull(activity.methodChannel);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.renrara.app.XRAY_EVENT")).isEmpty());
    }

    @Test
    public void statusAndEngineFollowTheRunningServices() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PikoVpnService.connectionStatus = "connected";
        PikoVpnService.engineName = "xray";
        List<Object> status = dart(activity).invokeFromDart("com.renrara/vpn", "status", null);
        // No tunnel runs, so the stale "connected" is corrected before the answer.
        assertEquals(List.of("success", "disconnected"), status);
        // Runs the work the status call posted; the stop it records is checked below.
        shadowOf(Looper.getMainLooper()).idle();
        // The engine name is kept even though the status was corrected.
        assertEquals(List.of("success", "xray"), dart(activity).invokeFromDart("com.renrara/vpn", "engine", null));
        assertTrue(shadowOf(activity.getApplication()).getNextStoppedService() != null);
    }
}
