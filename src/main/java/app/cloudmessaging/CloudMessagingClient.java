/*
 * Client that binds to a remote cloud messaging service. Its overrides supply the interface
 * descriptor, the action used to start the service, a fixed integer and a feature array, and a()
 * wraps the binder received on connection.
 */
package app.cloudmessaging;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import d2.i_2;

import f2.j_2;
import f2.k_2;

public final class CloudMessagingClient extends com.google.android.gms.common.internal.a_2 {
    public CloudMessagingClient(Context context, Looper looper, int serviceId, h2.c_2 clientSettings, j_2 connectionCallbacks, k_2 connectionFailedListener) {
        super(context, looper, serviceId, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public final IInterface a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the service lives in this process. An
        // existing CloudMessagingServiceProxy is reused; anything else is wrapped in a new proxy.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService");
        return queryLocalInterface instanceof CloudMessagingServiceProxy ? (CloudMessagingServiceProxy) queryLocalInterface : new CloudMessagingServiceProxy(iBinder);
    }

    @Override
    public final e2.c_2[] d() {
        return i_2.b;
    }

    @Override
    public final int f() {
        return 261200000;
    }

    @Override
    public final String i() {
        return "com.google.android.gms.cloudmessaging.internal.ICloudMessagingService";
    }

    @Override
    public final String j() {
        return "com.google.android.gms.cloudmessaging.service.START";
    }
}
