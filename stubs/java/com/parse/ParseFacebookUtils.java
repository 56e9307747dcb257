package com.parse;

import android.content.Context;

/**
 * Stand-in for the Parse Facebook sign-in utilities (Facebook's sign-in service can't be had
 * here).
 */
public final class ParseFacebookUtils {

    private static Context context;

    private ParseFacebookUtils() {
    }

    public static void initialize(Context appContext) {
        context = appContext;
    }
}
