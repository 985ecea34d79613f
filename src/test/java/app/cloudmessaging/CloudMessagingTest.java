/*
 * Drives the cloud-messaging registration callback stub with hand-built parcels under Robolectric
 * and checks what reaches the shared TaskCompletionSource. A success status delivers the
 * registration string, failing statuses become exceptions that keep the Status, and a bad token,
 * surplus bytes or an unknown code are rejected. Every test except the client one goes through
 * transact, which writes each parcel in the order the stub reads it and rewinds it before calling
 * onTransact.
 */
package app.cloudmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so every test starts with an unset task.
     */
    private final TaskCompletionSource callback = new TaskCompletionSource();
    /**
     * The stub wraps a fresh CloudMessagingApi and the callback above, so each transaction's
     * outcome lands in callback.task.
     */
    private final RegisterCallbackStub stub = new RegisterCallbackStub(new CloudMessagingApi(context, CloudMessagingApi.API, null, null), callback);

    /**
     * Descriptor the stub checks before reading anything else; any other token makes onTransact
     * throw SecurityException, as the malformed test shows.
     */
    private static final String TOKEN = "com.google.android.gms.cloudmessaging.internal.IRegisterCallback";

    private boolean transact(String token, Status status, boolean extraBytes) throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(token);
        // Fields go in the order the stub reads them: an int, the Status, the result string, then
        // an int. The 7 that extraBytes adds is surplus data the stub must refuse.
        parcel.writeInt(1);
        status.writeToParcel(parcel, 0);
        parcel.writeString("registration-id");
        parcel.writeInt(0);
        if (extraBytes) {
            parcel.writeInt(7);
        }
        // Rewinds to the start so the stub reads from the interface token rather than from the end
        // of the written data.
        parcel.setDataPosition(0);
        // Transaction code 1 with an empty reply parcel and no flags; the return value is the
        // stub's handled flag.
        return stub.onTransact(1, parcel, Parcel.obtain(), 0);
    }

    @Test
    public void clientWrapsRemoteBinderAndNamesTheService() {
        CloudMessagingClient client = new CloudMessagingClient(context, Looper.getMainLooper(), 1, null, null, null);
        Binder remote = new Binder();
        CloudMessagingServiceProxy proxy = (CloudMessagingServiceProxy) client.a(remote);
        assertSame(remote, proxy.asBinder());
        // attachInterface makes this binder's queryLocalInterface return the proxy for the
        // descriptor string passed in.
        Binder local = new Binder();
        local.attachInterface(proxy, client.i());
        assertSame(proxy, client.a(local));
        assertNull(client.a(null));
        assertEquals("com.google.android.gms.cloudmessaging.service.START", client.j());
        assertEquals("CloudMessaging.API", CloudMessagingApi.API.name);
    }

    @Test
    public void successStatusDeliversTheString() throws Exception {
        assertTrue(transact(TOKEN, new Status(0, null), false));
        assertEquals("registration-id", callback.task.getResult());
    }

    @Test
    public void failedStatusIsApiExceptionOrResolvableWithResolution() throws Exception {
        // A failing status without a resolution and one carrying a PendingIntent resolution are
        // expected to surface as two different exception classes, each holding the Status that was
        // sent.
        assertTrue(transact(TOKEN, new Status(8, null), false));
        assertEquals(f2.d_2.class, callback.task.getException().getClass());
        assertEquals(8, ((f2.d_2) callback.task.getException()).status.i);

        // FLAG_IMMUTABLE is given because recent Android versions require a mutability flag on
        // every PendingIntent.
        PendingIntent resolution = PendingIntent.getActivity(context, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(transact(TOKEN, new Status(6, resolution), false));
        assertEquals(f2.m_2.class, callback.task.getException().getClass());
        assertEquals(resolution, ((f2.m_2) callback.task.getException()).status.k);
    }

    @Test
    public void malformedTransactionsAreRejected() throws Exception {
        // The trailing int is left unread, so the whole parcel is rejected.
        assertThrows(BadParcelableException.class, () -> transact(TOKEN, new Status(0, null), true));
        assertThrows(SecurityException.class, () -> transact("other.Interface", new Status(0, null), false));
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(TOKEN);
        parcel.setDataPosition(0);
        // Transaction code 2 is not handled, so onTransact returns false without touching the
        // callback.
        assertFalse(stub.onTransact(2, parcel, Parcel.obtain(), 0));
        // None of the rejected calls may complete the task successfully.
        assertFalse(callback.task.isSuccessful());
    }
}
