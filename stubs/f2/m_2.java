// Stand-in for Google Play services' ResolvableApiException: an ApiException whose Status has a resolution.
package f2;

import com.google.android.gms.common.api.Status;

public final class m_2 extends d_2 {
    public m_2(Status status) {
        super(status);
    }
}
