/*
 * Stand-in for the ad SDK's context info parcel, not available under this name. Its callers here
 * only carry it as field 11 of air, so it has no fields: it parcels as an empty safe-parcel
 * object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class amn extends AbstractSafeParcelable {
    public static final Parcelable.Creator<amn> CREATOR = new Parcelable.Creator<amn>() {
        @Override
        public amn createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new amn();
        }

        @Override
        public amn[] newArray(int size) {
            return new amn[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
