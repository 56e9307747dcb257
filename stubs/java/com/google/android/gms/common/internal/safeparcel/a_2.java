/*
 * Stand-in for the ad SDK's safe-parcelable base class (not available under this name): a
 * Parcelable whose contents need no description.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public abstract class a_2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
