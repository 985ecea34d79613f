// Stand-in for Google Play services' ApiException: a failure that carries a Status.
package f2;

import com.google.android.gms.common.api.Status;

public class d_2 extends Exception {
    public final Status status;

    public d_2(Status status) {
        super("status " + status.i);
        this.status = status;
    }
}
