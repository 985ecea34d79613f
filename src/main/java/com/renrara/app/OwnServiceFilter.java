package com.renrara.app;

import android.app.ActivityManager;

import java.util.function.Predicate;

/**
 * Keeps the running services that belong to this app.
 */
public final class OwnServiceFilter implements Predicate<Object> {
    public final int kind;
    public final MainActivity activity;

    public OwnServiceFilter(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean test(Object service) {
        return activity.getPackageName().equals(((ActivityManager.RunningServiceInfo) service).service.getPackageName());
    }
}
