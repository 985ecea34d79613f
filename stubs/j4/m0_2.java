// Stand-in for a Firebase Messaging pending request whose completion source (b) is finished when its task ends.
package j4;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class m0_2 {
    public final TaskCompletionSource b;

    public m0_2(TaskCompletionSource b) {
        this.b = b;
    }
}
