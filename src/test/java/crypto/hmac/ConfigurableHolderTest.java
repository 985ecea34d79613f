/*
 * Exercises ConfigurableHolder, whose integer first constructor argument selects the role it plays
 * around the wrapped value: a binary messenger, a surface controller, a dialog observer, a lazy
 * getter, a map, or a random key source. Most tests build a holder directly and then check the
 * wrapped object through the public value field. One test starts MainActivity under Robolectric
 * and reaches the MessengerCore behind the engine's messenger to answer calls as Dart would;
 * another builds the VPN service to read its interface iterator. Channel answers are lists that
 * start with a status such as "success" or "notImplemented".
 */
package crypto.hmac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.FrameLayout;

import com.renrara.app.MainActivity;
import com.renrara.app.PikoVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import render.SurfaceState;
import storage.EventDatabase;
import transport.MessengerCore;
import ui.DialogScreen;
import wiring.ContextBundle;

@RunWith(RobolectricTestRunner.class)
public class ConfigurableHolderTest {
    /**
     * Robolectric's application context, shared by the tests that need a plain Context rather than
     * an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void connectivityCheckAnswersOnTheChannel() {
        // The activity's engine messenger is a holder around a MessengerCore, so calls can be fed
        // in as if from Dart without a running Dart side.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessengerCore dart = (MessengerCore) ((ConfigurableHolder) activity.engine.dartExecutor.binaryMessenger).value;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Both transports are added in this order, and the answer lists their names in the same
        // order, wifi first.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Only the active network is given these capabilities, and that is the network whose
        // transports the check answer reflects here.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        String channel = "dev.fluttercommunity.plus/connectivity";
        assertEquals(Arrays.asList("success", Arrays.asList("wifi", "vpn")), dart.invokeFromDart(channel, "check", null));
        // Streaming is not served on this channel: listen answers with the single-element
        // notImplemented list rather than an error.
        assertEquals(List.of("notImplemented"), dart.invokeFromDart(channel, "listen", null));
    }

    @Test
    public void messengerQueueAndSendGoToTheWrappedMessenger() {
        MessengerCore core = new MessengerCore();
        // Selector 10 makes the holder a messenger that forwards to the wrapped core.
        ConfigurableHolder messenger = new ConfigurableHolder(10, core);
        messaging.MessageHandler handler = (message, reply) -> { };
        // Even with a task queue from createTaskQueue(null), the handler lands in the core's
        // handler map under the channel name, which assertSame checks by identity.
        messenger.setQueuedHandler("queued", handler, messenger.createTaskQueue(null));
        // encode turns the list into a wire message, and the core records it as a call whose
        // method is the list's first element, "ping".
        messenger.send("out", MessengerCore.encode(Arrays.asList("ping", 1)));
        assertSame(handler, core.handlers.get("queued"));
        assertEquals("ping", core.sentToDart.get(0).method);
    }

    @Test
    public void surfaceRendererListenerFollowsAttachResumeDetach() {
        View view = new View(context);
        Object listener = new Object();
        // Selector 2 wraps a SurfaceState holding the view and the listener to register on
        // whichever renderer is attached.
        ConfigurableHolder surface = new ConfigurableHolder(2, new SurfaceState(view, listener));
        // Resume with no renderer attached must be a no-op rather than a failure.
        surface.resume();
        FlutterRenderer first = new FlutterRenderer();
        // Attaching alone registers nothing; the listener is added only at the next resume.
        surface.attach(first);
        assertTrue(first.listeners.isEmpty());
        surface.resume();
        assertEquals(List.of(listener), first.listeners);
        FlutterRenderer second = new FlutterRenderer();
        // Attaching a second renderer takes the listener off the first, so it is not left on the
        // replaced renderer.
        surface.attach(second);
        assertTrue(first.listeners.isEmpty());
        surface.resume();
        // Detach removes the listener from the current renderer, hides the view by setting alpha
        // to zero and clears the stored renderer.
        surface.detach();
        assertTrue(second.listeners.isEmpty());
        assertEquals(0.0f, view.getAlpha(), 0.0f);
        assertNull(((SurfaceState) surface.value).renderer);
    }

    @Test
    public void dialogObserverSetsContentOnlyForAFreeViewOfAShownDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        androidx.lifecycle.LifecycleOwner owner = new androidx.lifecycle.LifecycleOwner() {
        };
        View view = new View(activity);
        Dialog dialog = new Dialog(activity);
        // Each of these three holders lacks one condition: the flag is false, the owner is null,
        // or the dialog is null; none of them may move the view.
        new ConfigurableHolder(1, new DialogScreen(view, dialog, false)).onChanged(owner);
        new ConfigurableHolder(1, new DialogScreen(view, dialog, true)).onChanged(null);
        new ConfigurableHolder(1, new DialogScreen(view, null, true)).onChanged(owner);
        assertNull(view.getParent());
        // With a dialog, a true flag and an owner, the view is placed into the dialog and so gains
        // a parent.
        new ConfigurableHolder(1, new DialogScreen(view, dialog, true)).onChanged(owner);
        assertTrue(view.getParent() != null);
        View inContainer = new View(activity);
        new FrameLayout(activity).addView(inContainer);
        // The holder does not detach a view that already has a parent, so Android's own check
        // throws IllegalStateException when it is added again.
        assertThrows(IllegalStateException.class, () -> new ConfigurableHolder(1, new DialogScreen(inContainer, dialog, true)).onChanged(owner));
    }

    @Test
    public void ofGivesFreshRandomKeyBytes() {
        // of(16) returns a holder around 16 freshly drawn bytes.
        byte[] first = ((bytes.ImmutableBytes) ConfigurableHolder.of(16).value).toByteArray();
        assertEquals(16, first.length);
        // Two draws of 16 bytes match only with odds of 2^-128, so inequality shows each call
        // draws anew rather than reusing one key.
        assertFalse(Arrays.equals(first, ((bytes.ImmutableBytes) ConfigurableHolder.of(16).value).toByteArray()));
    }

    @Test
    public void getBuildsContextBundleValueOrEventDatabase() {
        // Selector 6 wraps another holder and, on get, builds a ContextBundle around what that
        // inner holder yields; selector 7 simply returns its Context.
        ContextBundle bundle = (ContextBundle) new ConfigurableHolder(6, new ConfigurableHolder(7, context)).get();
        assertSame(context, bundle.context);
        assertSame(context, new ConfigurableHolder(7, context).get());
        // Selector 3 takes a ValueSource for the Context and builds the event database from it on
        // get.
        EventDatabase database = (EventDatabase) new ConfigurableHolder(3, (providers.ValueSource) () -> context).get();
        assertEquals("com.google.android.datatransport.events", database.getDatabaseName());
        // Opening for writing runs schema creation, which seeds global_log_event_state with one
        // row and leaves log_event_dropped empty.
        SQLiteDatabase db = database.getWritableDatabase();
        try (Cursor state = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null);
             Cursor dropped = db.rawQuery("SELECT * FROM log_event_dropped", null)) {
            assertEquals(1, state.getCount());
            assertEquals(0, dropped.getCount());
        }
        // The try block has already closed both cursors; closing the helper then releases its open
        // connection.
        database.close();
    }

    @Test
    public void mapConstructorsAndInterfaceIterator() throws Exception {
        // Selector 12 starts with an empty HashMap, selector 9 leaves value null, and selector 0
        // gives a LinkedHashMap in access order.
        assertEquals(HashMap.class, new ConfigurableHolder(12).value.getClass());
        assertNull(new ConfigurableHolder(9).value);
        LinkedHashMap<String, Integer> map = (LinkedHashMap<String, Integer>) new ConfigurableHolder(0).value;
        map.put("a", 1);
        map.put("b", 2);
        // The read of "a" moves it to the end, so key order becomes b, a; an insertion-ordered map
        // would keep a, b.
        map.get("a");
        assertEquals(List.of("b", "a"), new ArrayList<>(map.keySet()));

        List<String> hostNames = new ArrayList<>();
        // The host's own interfaces, in enumeration order, are the expected answer.
        for (java.net.NetworkInterface nativeInterface : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            hostNames.add(nativeInterface.getName());
        }
        // The VPN service's iterator must list the same interfaces by name and in the same order,
        // then report no further element.
        io.nekohasekai.libbox.NetworkInterfaceIterator iterator = Robolectric.buildService(PikoVpnService.class).get().getInterfaces();
        List<String> names = new ArrayList<>();
        while (iterator.hasNext()) {
            names.add(iterator.next().name);
        }
        assertEquals(hostNames, names);
        assertFalse(iterator.hasNext());
    }
}
