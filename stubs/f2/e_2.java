// Stand-in for the optional Parcelable payload of the cloud messaging register callback (a Bundle).
package f2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class e_2 implements Parcelable {
    public static final Parcelable.Creator<e_2> CREATOR = new Parcelable.Creator<e_2>() {
        @Override
        public e_2 createFromParcel(Parcel in) {
            return new e_2(in.readBundle(e_2.class.getClassLoader()));
        }

        @Override
        public e_2[] newArray(int size) {
            return new e_2[size];
        }
    };

    public final Bundle data;

    public e_2(Bundle data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(data);
    }
}
