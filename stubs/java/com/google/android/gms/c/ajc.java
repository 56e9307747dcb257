/*
 * Stand-in for the ad SDK's parcel holder ajc, not available under this name: it keeps another
 * Parcelable as marshalled bytes and gives it back through that type's CREATOR. aiu sends its
 * body in one (holding an ajf).
 */
package com.google.android.gms.c;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class ajc extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ajc> CREATOR = new Parcelable.Creator<ajc>() {
        @Override
        public ajc createFromParcel(Parcel parcel) {
            return new ajc(parcel.createByteArray());
        }

        @Override
        public ajc[] newArray(int size) {
            return new ajc[size];
        }
    };

    private final byte[] bytes;

    public ajc(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        this.bytes = parcel.marshall();
        parcel.recycle();
    }

    private ajc(byte[] bytes) {
        this.bytes = bytes;
    }

    public <T extends Parcelable> T a(Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(this.bytes, 0, this.bytes.length);
        parcel.setDataPosition(0);
        T value = creator.createFromParcel(parcel);
        parcel.recycle();
        return value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(this.bytes);
    }
}
