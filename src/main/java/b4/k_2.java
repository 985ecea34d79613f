package b4;

import android.app.ActivityManager;

import com.renrara.app.MainActivity;

import java.util.function.Predicate;

/**
 * Keeps the running services that belong to this app.
 */
public final class k_2 implements Predicate<Object> {
    public final int kind;
    public final MainActivity activity;

    public k_2(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean test(Object service) {
        return activity.getPackageName().equals(((ActivityManager.RunningServiceInfo) service).service.getPackageName());
    }
}
