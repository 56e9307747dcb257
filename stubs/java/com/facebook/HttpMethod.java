package com.facebook;

/**
 * Stand-in for the Facebook SDK's HttpMethod (Facebook's Graph API can't be had here); only the
 * method the app uses.
 */
public enum HttpMethod {
    GET
}
