package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad (not served here), under the obfuscated name the
 * app uses.
 */
public interface a_2 {
}
