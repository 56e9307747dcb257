/*
 * Stand-in for the ad SDK's string parcel ajf, not available under this name: a Parcelable
 * holding one string, which aiu sends its body in (wrapped in an ajc).
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class ajf extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ajf> CREATOR = new Parcelable.Creator<ajf>() {
        @Override
        public ajf createFromParcel(Parcel parcel) {
            return new ajf(parcel.readString());
        }

        @Override
        public ajf[] newArray(int size) {
            return new ajf[size];
        }
    };

    private final String value;

    public ajf(String value) {
        this.value = value;
    }

    public String a() {
        return this.value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.value);
    }
}
