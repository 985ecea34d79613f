package app.vpn;

import com.renrara.app.MainActivity;

/**
 * Kind 11 runs an engine release action; kind 13 tells the Dart side that a deep link waits to be
 * consumed with consumeNotificationRoute.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;

    public MainThreadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11 -> ((EngineReleaseAction) target).invoke();
            default -> {
                MainActivity activity = (MainActivity) target;
                if (activity.pendingDeepLink != null && activity.methodChannel != null) {
                    activity.methodChannel.invokeMethod("notificationRoute", activity.pendingDeepLink);
                }
            }
        }
    }
}
