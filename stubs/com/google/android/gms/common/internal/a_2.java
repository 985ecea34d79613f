// Stand-in for Google Play services' BaseGmsClient: the service client a concrete API client extends.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public abstract class a_2 {
    public final Context context;
    public final Looper looper;
    public final int serviceId;
    public final h2.c_2 clientSettings;
    public final f2.j_2 connectionCallbacks;
    public final f2.k_2 connectionFailedListener;

    public a_2(Context context, Looper looper, int serviceId, h2.c_2 clientSettings, f2.j_2 connectionCallbacks, f2.k_2 connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    // The service interface for a bound binder.
    public abstract IInterface a(IBinder binder);

    // Features the service must offer.
    public abstract e2.c_2[] d();

    // Minimum Google Play services version.
    public abstract int f();

    // Service interface descriptor.
    public abstract String i();

    // Action that starts the remote service.
    public abstract String j();
}
