package com.renrara.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * API 26 helpers, kept apart so older devices never load the API 26 types.
 */
public final class Api26Helpers {
    /** The channel for update and message notifications. */
    public static NotificationChannel updatesChannel() {
        return new NotificationChannel("renrara_updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void describeUpdatesChannel(NotificationChannel channel) {
        channel.setDescription("App updates and messages");
    }

    public static void showBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
