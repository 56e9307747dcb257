/*
 * Stand-in for the ad SDK's context info parcel, not available under this name. Its callers here
 * only carry it as field 11 of air, so it has no fields: it parcels as an empty safe-parcel
 * object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a_2;
import com.google.android.gms.common.internal.safeparcel.b;
import com.google.android.gms.common.internal.safeparcel.c;

public class amn extends a_2 {
    public static final Parcelable.Creator<amn> CREATOR = new Parcelable.Creator<amn>() {
        @Override
        public amn createFromParcel(Parcel parcel) {
            parcel.setDataPosition(b.b(parcel));
            return new amn();
        }

        @Override
        public amn[] newArray(int size) {
            return new amn[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        c.a(parcel, c.a(parcel));
    }
}
