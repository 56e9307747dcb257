/*
 * Stand-in for the ad SDK's ad settings parcel, not available under this name. Its callers here
 * only carry it as field C of aiu, so it has no fields: it parcels as an empty safe-parcel
 * object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class akv extends AbstractSafeParcelable {
    public static final Parcelable.Creator<akv> CREATOR = new Parcelable.Creator<akv>() {
        @Override
        public akv createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new akv();
        }

        @Override
        public akv[] newArray(int size) {
            return new akv[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
