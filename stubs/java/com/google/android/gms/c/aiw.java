/*
 * Stand-in for the ad SDK's ad metadata parcel, not available under this name. Its callers here
 * only carry it as field G of aiu, so it has no fields: it parcels as an empty safe-parcel
 * object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class aiw extends AbstractSafeParcelable {
    public static final Parcelable.Creator<aiw> CREATOR = new Parcelable.Creator<aiw>() {
        @Override
        public aiw createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new aiw();
        }

        @Override
        public aiw[] newArray(int size) {
            return new aiw[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
