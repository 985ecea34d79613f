/*
 * Lets one class serve as many unrelated callbacks: each instance holds an integer kind and an
 * untyped value, and each interface method casts the value to the type it works on, so calling a
 * method meant for another role throws ClassCastException. Only get() reads kind. Messaging
 * methods forward to a transport.MessengerCore, create goes to a ProviderCall, hasNext and next to
 * an Iterator, onCall to a ConnectivityChecker, onChanged to a DialogScreen, and the surface
 * methods to a SurfaceState. For a surface, attach stores a renderer, resume adds the display
 * listener to it, and detach removes the listener and hides the view.
 */
package crypto.hmac;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.renrara.app.MainActivity;

import common.ByteGenerator;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.crypto.NoSuchPaddingException;

import ui.ConnectivityChecker;
import ui.DialogScreen;
import ui.FragmentRegistry;

import wiring.ContextBundle;

import render.SurfaceState;
import render.SurfaceTarget;

import errors.Failures;

import storage.EventDatabase;

public final class ConfigurableHolder implements
  AlgorithmFactory,
  Observer,
  messaging.Messenger,
  NetworkInterfaceIterator,
  inject.ValueFactory,
  messaging.CallHandler,
  SurfaceTarget,
  messaging.StreamListener {
    public static ConfigurableHolder instance;
    /**
     * Chooses the branch in get(); the constructors set it.
     */
    public final int kind;
    // Kind-specific object; each interface method casts it to the type it needs.
    public Object value;

    /**
     * Stores, under kind 1, the ImmutableBytes that copyOf builds from ByteGenerator.generate(i).
     */
    public static ConfigurableHolder of(final int i) {
        return new ConfigurableHolder(1,
          bytes.ImmutableBytes.copyOf(ByteGenerator.generate(i)));
    }

    /**
     * Takes the same path as setQueuedHandler below, with a null queue.
     */
    public final void setHandler(String
      str, messaging.MessageHandler handler) {
        ((transport.MessengerCore) this.value).setQueuedHandler(str, handler, null);
    }

    public final shared.CaseAction createTaskQueue(messaging.QueueOptions
      options) {
        return ((transport.MessengerCore) this.value).createTaskQueue(options);
    }

    /**
     * Hides the view, removes the display listener from the current renderer, then drops the
     * renderer. After this, resume does nothing until attach supplies one.
     */
    public final
    void detach() {
        SurfaceState holder = (SurfaceState) this
          .value;
        // Alpha 0 makes the view invisible while it stays in the layout.
        holder.view.setAlpha(0.0f);
        FlutterRenderer renderer = holder.renderer;
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(holder.displayListener);
        }
        holder.renderer = null;
    }

    public final void setQueuedHandler(String
      str, messaging.MessageHandler handler, shared.CaseAction queue) {
        ((transport.MessengerCore) this
          .value).setQueuedHandler(str, handler, queue);
    }

    /**
     * Adds the display listener to whichever renderer attach last stored, and does nothing when
     * none is stored; each call adds the listener again.
     */
    public final void
    resume() {
        SurfaceState holder = (SurfaceState) this.value;
        FlutterRenderer renderer = holder.renderer;
        if (renderer != null) {
            renderer.addIsDisplayingFlutterUiListener(holder.displayListener);
        }
    }

    /**
     * Passes a null provider, so no particular Provider is requested; MacSelector builds this
     * kind-0 holder when it finds neither preferred providers nor Android's java.vendor.
     */
    public final Object create(String str) throws
      NoSuchAlgorithmException, NoSuchPaddingException {
        return ((ProviderCall) this.value).obtain(str, null);
    }

    /**
     * Sends with no reply, through sendWithReply with a null reply.
     */
    public final void send(String str,
      ByteBuffer byteBuffer) {
        ((transport.MessengerCore) this.value).sendWithReply(str, byteBuffer, null);
    }

    /**
     * Stores the sink on the MainActivity; onCancel sets it back to null.
     */
    public final
    void onListen(messaging.EventOutput sink) {
        ((MainActivity)
          this.value).eventSink = sink;
    }

    /**
     * hasNext and next read the Iterator that the ArrayList constructor stores, and next casts
     * each element to NetworkInterface.
     */
    public final boolean hasNext() {
        return ((Iterator) this.value).hasNext();
    }

    /**
     * The outgoing renderer loses the display listener, as in detach. The new renderer
     * gets no call here; only resume adds the listener to it.
     */
    public final void attach(FlutterRenderer renderer) {
        SurfaceState holder = (SurfaceState) this.value;
        FlutterRenderer previousRenderer = holder.renderer;
        if (previousRenderer != null) {
            previousRenderer.removeIsDisplayingFlutterUiListener(holder.displayListener);
        }
        holder.renderer = renderer;
    }

    public final void sendWithReply(String
      str, ByteBuffer byteBuffer, messaging.Reply reply) {
        ((transport.MessengerCore) this.value).sendWithReply(str, byteBuffer, reply);
    }

    /**
     * Answers only the method "check", with ConnectivityChecker.describe applied to the
     * capabilities of the active network; any other method name gets notImplemented.
     */
    public final void onCall(common.ChannelCall call,
      results.CallResult result) {
        if ("check".equals(call.method)) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
              ((ConnectivityChecker) this.value).connectivityManager;
            result.success(ConnectivityChecker
              .describe(connectivityManager.getNetworkCapabilities(connectivityManager
                .getActiveNetwork())));
            return;
        }
        result.notImplemented();
    }

    public final NetworkInterface
    next() {
        return (NetworkInterface) ((Iterator) this.value).next();
    }

    public final void onCancel()
    {
        ((MainActivity) this.value).eventSink = null;
    }

    public final void onChanged(Object
      obj) {
        LifecycleOwner owner = (LifecycleOwner) obj;
        DialogScreen dialogScreen = (DialogScreen) this.value;
        // Runs only for a non-null owner on a screen that shows dialogs.
        if (owner != null && dialogScreen.showsDialog) {
            View view = dialogScreen.obtainView();
            // A parentless view becomes the dialog's content, or is left alone when there is no
            // dialog; a view that already has a parent sits in a container, which Failures.fail
            // rejects.
            if (view.getParent() == null) {
                if (dialogScreen.dialog
                  != null) {
                    // Level 3 is Log.DEBUG, the level Log.d writes at.
                    if (FragmentRegistry.isLoggable(3)) {
                        Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + dialogScreen.dialog);
                    }
                    dialogScreen.dialog.setContentView(view);
                    return;
                }
                return;
            }
            Failures.fail("DialogFragment can not be attached to a container view");
        }
    }

    /**
     * Kind 6 expects value to be another holder whose value is a Context, and bundles it with a
     * new CaseAction(27) and CaseHandler(26). Kind 7 returns value itself. Any other kind expects
     * a ValueSource that supplies a Context and opens an EventDatabase at
     * EventDatabase.schemaVersion. Kinds 6 and default build a new object on each call.
     */
    public final Object get() {
        switch (this.kind) {
            case 6:
                Context context = (Context) ((ConfigurableHolder) this.value).value;
                shared.CaseAction action = new shared.CaseAction(27);
                general.CaseHandler handler = new general.CaseHandler(26);
                return new ContextBundle(context, action, handler, 1);
            case 7:
                return this.value;
            default:
                Context appContext = (Context) ((providers.ValueSource) this.value).get();
                return new EventDatabase(Integer.valueOf(EventDatabase.schemaVersion), appContext, "com.google.android.datatransport.events");
        }
    }

    public ConfigurableHolder(final int i, final Object obj) {
        this.kind = i;
        this.value = obj;
    }

    /**
     * Kind 9 leaves value null, and kind 12 gets an empty HashMap. Any other kind gets an empty
     * LinkedHashMap in access order (the true flag), so reading an entry moves it to the end.
     */
    public ConfigurableHolder(final int i) {
        this.kind = i;
        switch (i) {
            case 9:
                return;
            case 12:
                this.value = new HashMap();
                return;
            default:
                this.value = new LinkedHashMap(0, 0.75f, true);
                return;
        }
    }

    /**
     * Only the list's iterator is kept, so a structural change to the list afterwards makes next
     * throw ConcurrentModificationException.
     */
    public ConfigurableHolder(final ArrayList iterator) {
        this.kind = 5;
        this.value = iterator.iterator();
    }

}
