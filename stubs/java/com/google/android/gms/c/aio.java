/*
 * Stand-in for the ad SDK's class aio, not available under this name. Only its nested listener
 * type is used: it receives ad responses (see ait).
 */
package com.google.android.gms.c;

public class aio {

    public interface a_2 {
        void a(aiu adResponseParcel);
    }
}
