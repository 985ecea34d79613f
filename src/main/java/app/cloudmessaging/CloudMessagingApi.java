/*
 * Holds one shared API descriptor, named "CloudMessaging.API", built once at class load from a new
 * client key and builder; the constructor passes all its arguments to the superclass.
 */
package app.cloudmessaging;

import android.content.Context;

import f2.h_2;
import f2.i_2;

import h3.e0_2;

public final class CloudMessagingApi extends i_2 {

    public static final e0_2 API;

    static {
        f2.c_2 clientKey = new f2.c_2();
        j2.d_2 clientBuilder = new j2.d_2(2);
        API = new e0_2("CloudMessaging.API", clientBuilder, clientKey);
    }

    public CloudMessagingApi(Context context, e0_2 api, f2.b_2 options, h_2 settings) {
        super(context, api, options, settings);
    }
}
