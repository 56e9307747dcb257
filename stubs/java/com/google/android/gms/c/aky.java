/*
 * Stand-in for the ad SDK's extra parcel of an ad response, not available under this name. Its
 * callers here only carry it as field M of aiu, so it has no fields: it parcels as an empty
 * safe-parcel object.
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class aky extends AbstractSafeParcelable {
    public static final Parcelable.Creator<aky> CREATOR = new Parcelable.Creator<aky>() {
        @Override
        public aky createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new aky();
        }

        @Override
        public aky[] newArray(int size) {
            return new aky[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
