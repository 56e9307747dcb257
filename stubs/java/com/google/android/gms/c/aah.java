/*
 * Stand-in for the ad SDK's ad size parcel, not available under this name. Its callers here only
 * carry it as field 3 of air, so it has no fields: it parcels as an empty safe-parcel object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class aah extends AbstractSafeParcelable {
    public static final Parcelable.Creator<aah> CREATOR = new Parcelable.Creator<aah>() {
        @Override
        public aah createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new aah();
        }

        @Override
        public aah[] newArray(int size) {
            return new aah[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
