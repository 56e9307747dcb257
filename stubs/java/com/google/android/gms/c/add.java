/*
 * Stand-in for the ad SDK's debug info parcel, not available under this name. Its callers here
 * only carry it as field 29 of air, so it has no fields: it parcels as an empty safe-parcel
 * object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class add extends AbstractSafeParcelable {
    public static final Parcelable.Creator<add> CREATOR = new Parcelable.Creator<add>() {
        @Override
        public add createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new add();
        }

        @Override
        public add[] newArray(int size) {
            return new add[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
