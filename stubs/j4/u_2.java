// Stand-in for FirebaseMessaging: its installations (l) and k, a new token request keyed by the installation ID.
package j4;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class u_2 {
    public final e4.e_2 l;

    public u_2(e4.e_2 l) {
        this.l = l;
    }

    public Task k() {
        TaskCompletionSource source = new TaskCompletionSource();
        source.setResult(l.a());
        return source.task;
    }
}
