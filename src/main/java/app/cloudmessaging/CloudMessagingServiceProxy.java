package app.cloudmessaging;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Client side of the remote cloud messaging service: wraps the service's binder.
 */
public final class CloudMessagingServiceProxy implements IInterface {
    public final IBinder remote;

    public CloudMessagingServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
