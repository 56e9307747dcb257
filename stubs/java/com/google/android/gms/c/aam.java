/*
 * Stand-in for the ad SDK's ad request parcel, not available under this name. Its callers here
 * only carry it as field 4 of air, so it has no fields: it parcels as an empty safe-parcel
 * object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class aam extends AbstractSafeParcelable {
    public static final Parcelable.Creator<aam> CREATOR = new Parcelable.Creator<aam>() {
        @Override
        public aam createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new aam();
        }

        @Override
        public aam[] newArray(int size) {
            return new aam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
