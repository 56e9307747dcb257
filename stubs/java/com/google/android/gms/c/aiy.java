/*
 * Stand-in for the ad SDK's ad response metadata parcel, not available under this name. Its
 * callers here only carry it as field 32 of air, so it has no fields: it parcels as an empty
 * safe-parcel object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class aiy extends AbstractSafeParcelable {
    public static final Parcelable.Creator<aiy> CREATOR = new Parcelable.Creator<aiy>() {
        @Override
        public aiy createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new aiy();
        }

        @Override
        public aiy[] newArray(int size) {
            return new aiy[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
