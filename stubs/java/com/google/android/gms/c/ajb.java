/*
 * Stand-in for the ad SDK's ad response listener interface ajb, not available under this name,
 * with a_2 as the base class that implementations such as ait extend.
 */
package com.google.android.gms.c;

public interface ajb {

    void a(aiu adResponseParcel);

    abstract class a_2 implements ajb {
    }
}
