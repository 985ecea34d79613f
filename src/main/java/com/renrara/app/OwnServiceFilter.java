package com.renrara.app;

import android.app.ActivityManager;

import kotlin.jvm.functions.Function1;

/**
 * Keeps the running services that belong to this app.
 */
public final class OwnServiceFilter implements Function1<Object, Boolean> {
    public final MainActivity activity;

    public OwnServiceFilter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean invoke(Object service) {
        return activity.getPackageName().equals(((ActivityManager.RunningServiceInfo) service).service.getPackageName());
    }
}
