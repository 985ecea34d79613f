/*
 * Sets up app-wide services once at process start, but only in the process named after the
 * package. There it creates the updates notification channel on API 26 and later, configures
 * Libbox with base, working and temp directories, a 1000-line log limit and a debug flag taken
 * from the app's debuggable flag, and then sets Libbox's locale to the device default.
 */
package com.renrara.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class RenraRaApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        boolean main;
        // API 28 and later read the process name directly; older releases search running processes
        // for this pid, and if none is found the process is treated as not main.
        if (Build.VERSION.SDK_INT >= 28) {
            main = Intrinsics.areEqual(Application.getProcessName(), getPackageName());
        } else {
            ActivityManager.RunningAppProcessInfo process = null;
            int pid = android.os.Process.myPid();
            ActivityManager manager = getSystemService(ActivityManager.class);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
                if (runningProcesses != null) {
                    Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningProcesses.iterator();
                    while (iterator.hasNext()) {
                        ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                        if (processInfo.pid == pid) {
                            process = processInfo;
                            break;
                        }
                    }
                }
            }
            main = Intrinsics.areEqual(process != null ? process.processName : null, getPackageName());
        }
        // Only the main process sets up notifications and the core library.
        if (!main) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = Api26Helpers.updatesChannel();
            Api26Helpers.describeUpdatesChannel(channel);
            Api26Helpers.showBadge(channel);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // getExternalFilesDir returns null when shared storage is unavailable, so the working path
        // falls back to internal files.
        File externalFilesDir = super.getExternalFilesDir(null);
        File workingPath = externalFilesDir;
        if (externalFilesDir == null) {
            workingPath = getFilesDir();
        }
        SetupOptions options = new SetupOptions();
        options.setBasePath(getFilesDir().getPath());
        options.setWorkingPath(workingPath.getPath());
        options.setTempPath(getCacheDir().getPath());
        options.setLogMaxLines(1000L);
        // Debug mode follows FLAG_DEBUGGABLE, so it is on only in debuggable builds.
        options.setDebug((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Libbox.setup(options);
        Libbox.setLocale(Locale.getDefault().toLanguageTag());
    }
}
