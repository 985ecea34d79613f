package io.flutter.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * API 26 helpers, kept apart so older devices never load the API 26 types.
 */
public final class m_2 {
    /** Marks the start of an API 26 block; nothing needs preparing. */
    public static void n() {
    }

    /** The channel for update and message notifications. */
    public static NotificationChannel b() {
        return new NotificationChannel("renrara_updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void o(NotificationChannel channel) {
        channel.setDescription("App updates and messages");
    }

    public static void C(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void x(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
