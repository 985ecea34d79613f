package update;

import android.content.Intent;
import android.net.Uri;

import app.vpn.ProgressNotifier;
import app.vpn.ReadyStatusTask;

import com.renrara.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import kotlin.jvm.internal.Ref;

import results.CallResult;

/**
 * Runs one update action on the background executor: "check" answers whether a verified copy is
 * downloaded, "download" fetches and verifies it, "install" hands a verified copy to the system
 * installer, "legacy" does both. Every answer is given on the main thread.
 */
public final class UpdateInstallTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String sha256;
    public final String action;
    public final CallResult result;

    public UpdateInstallTask(MainActivity activity, String url, String sha256, String action, CallResult result) {
        this.activity = activity;
        this.url = url;
        this.sha256 = sha256;
        this.action = action;
        this.result = result;
    }

    @Override
    public void run() {
        // The name was checked against the update file pattern, so it is a plain file name.
        File file = new File(activity.getCacheDir(), Uri.parse(url).getLastPathSegment());
        if (action.equals("check")) {
            activity.handler.post(new ReadyStatusTask(result, isVerified(file)));
            return;
        }
        if (action.equals("install")) {
            if (!isVerified(file)) {
                answerError("UPDATE_MISSING", "No verified copy of this update is downloaded.");
                return;
            }
        } else {
            // download and legacy; any failure removes the file, so check never calls it ready.
            try {
                download(file);
            } catch (Exception e) {
                file.delete();
                answerError("DOWNLOAD_FAILED", e.getMessage());
                return;
            }
            if (!hashMatches(file)) {
                file.delete();
                answerError("HASH_MISMATCH", "The downloaded update does not match its SHA-256 hash.");
                return;
            }
            try {
                activity.validateUpdateApk(file);
            } catch (Exception e) {
                file.delete();
                answerError("INVALID_UPDATE", e.getMessage());
                return;
            }
            if (action.equals("download")) {
                activity.handler.post(new ReadyStatusTask(result, true));
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(UpdateFileProvider.uriFor(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.handler.post(() -> {
            activity.startActivity(intent);
            result.success(null);
        });
    }

    private void download(File file) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        long total = connection.getContentLengthLong();
        Ref.LongRef progress = new Ref.LongRef();
        int lastPercent = -1;
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                progress.element += read;
                // At most one event per whole percent; with an unknown length only one at the end.
                int percent = total > 0 ? (int) (progress.element * 100 / total) : -1;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    activity.handler.post(new ProgressNotifier(activity, progress, total, 0));
                }
            }
        }
        if (lastPercent < 0) {
            activity.handler.post(new ProgressNotifier(activity, progress, total, 0));
        }
    }

    private boolean hashMatches(File file) {
        try {
            return MainActivity.hashFile(file).equals(sha256);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isVerified(File file) {
        if (!file.isFile() || !hashMatches(file)) {
            return false;
        }
        try {
            activity.validateUpdateApk(file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void answerError(String code, String message) {
        activity.handler.post(() -> result.error(code, message, null));
    }
}
