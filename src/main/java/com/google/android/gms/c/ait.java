/*
 * Forwards each received aiu to an aio.a_2 listener, which it holds only through a WeakReference,
 * and drops the call once that listener has been collected.
 */
package com.google.android.gms.c;

import java.lang.ref.WeakReference;

@ail
public final class ait extends ajb.a_2 {
    private final WeakReference<aio.a_2> a;

    public ait(aio.a_2 adResponseListener) {
        this.a = new WeakReference<>(adResponseListener);
    }

    @Override
    public void a(aiu adResponseParcel) {
        aio.a_2 adResponseListener = this.a.get();
        if (adResponseListener != null) {
            adResponseListener.a(adResponseParcel);
        }
    }
}
