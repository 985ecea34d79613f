// Stand-in for Google Play services' Status: a result code (i) and an optional resolution PendingIntent (k), parcelable.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Parcelable {
    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            int code = in.readInt();
            return new Status(code, PendingIntent.readPendingIntentOrNullFromParcel(in));
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    public final int i;
    public final PendingIntent k;

    public Status(int i, PendingIntent k) {
        this.i = i;
        this.k = k;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels only the code and intent; Play services' Status also parcels a status message.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(i);
        PendingIntent.writePendingIntentOrNullToParcel(k, out);
    }
}
