/*
 * Stand-in for the ad SDK's marker annotation ail, not available under this name. It marks
 * classes (aiu, ait) and has no members.
 */
package com.google.android.gms.c;

public @interface ail {
}
