/*
 * Receives a register result over Binder and completes a Task with it. onTransact checks the
 * interface token and reads a status, a string and an optional payload in that order. It rejects
 * the parcel if any bytes remain, then resolves the TaskCompletionSource with the string or fails
 * it with an exception built from the status.
 */
package app.cloudmessaging;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import f2.m_2;

import java.util.Objects;


public final class RegisterCallbackStub extends Binder implements IInterface {
    public final TaskCompletionSource callback;

    public RegisterCallbackStub(CloudMessagingApi cloudMessagingApi, TaskCompletionSource callback) {
        this.callback = callback;
        // The API argument is only null-checked, not stored.
        Objects.requireNonNull(cloudMessagingApi);
        // Registering the descriptor lets a same-process queryLocalInterface return this object
        // directly.
        attachInterface(this, "com.google.android.gms.cloudmessaging.internal.IRegisterCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes up to 0x00FFFFFF are application calls and must carry the interface token; higher
        // system codes go to Binder's default handling first.
        if (code <= 16777215) {
            parcel.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, parcel, reply, flags)) {
            return true;
        }
        if (code != 1) {
            return false;
        }
        // A leading int of 0 marks an absent Status; any other value means a Status parcelable
        // follows.
        Status status = (Status) (parcel.readInt() == 0 ? null : Status.CREATOR.createFromParcel(parcel));
        String readString = parcel.readString();
        f2.e_2 payload = (f2.e_2) (parcel.readInt() != 0 ? f2.e_2.CREATOR.createFromParcel(parcel) : null);
        int dataAvail = parcel.dataAvail();
        if (dataAvail > 0) {
            StringBuilder sb = new StringBuilder(String.valueOf(dataAvail).length() + 45);
            sb.append("Parcel data not fully consumed, unread size: ");
            sb.append(dataAvail);
            throw new BadParcelableException(sb.toString());
        }
        int statusCode = status.i;
        TaskCompletionSource callback = this.callback;
        // A status code of zero or below counts as success and passes the string to setResult; a
        // positive code goes to setException.
        if (statusCode <= 0) {
            callback.setResult(readString);
            return true;
        }
        callback.setException(status.k != null ? new m_2(status) : new f2.d_2(status));
        return true;
    }
}
