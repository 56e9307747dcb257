package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import bolts.Task;

/**
 * Stand-in for the Parse Facebook sign-in utilities (Facebook's sign-in service can't be had
 * here). The Facebook account is a stand-in: its id is the Java system property
 * dalvivex.facebook.id, or else the environment variable DALVIVEX_FACEBOOK_ID (its other fields
 * are read by com.facebook.GraphRequest). Logging in signs that account in to the Parse server as
 * a "facebook" login with a made-up access token.
 */
public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";
    /**
     * A fixed lifetime of sixty days, where a real token's expiry comes from Facebook.
     */
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private ParseFacebookUtils() {
    }

    /** Nothing to set up: there is no Facebook SDK behind the stand-in. */
    public static void initialize(Context appContext) {
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    /**
     * Calls back on the main thread with the signed-in user, or with (null, null), as for a login
     * the user cancelled, when no account is configured.
     */
    public static void logInWithReadPermissionsInBackground(Activity activity,
            Collection<String> permissions, LogInCallback callback) {
        // The activity and permissions are ignored and no Facebook login screen opens, whereas
        // Parse's utility starts Facebook's login flow and asks for those read permissions.
        String id = System.getProperty("dalvivex.facebook.id", System.getenv("DALVIVEX_FACEBOOK_ID"));
        if (id == null || id.isEmpty()) {
            ParseTaskUtils.callbackOnMainThreadAsync(Task.<ParseUser>cancelled(), callback, true);
            return;
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), id,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
        AccessToken.setCurrentAccessToken(token);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> authData = new HashMap<>();
        authData.put("id", token.getUserId());
        authData.put("access_token", token.getToken());
        authData.put("expiration_date", dateFormat.format(token.getExpires()));
        ParseTaskUtils.callbackOnMainThreadAsync(
                ParseUser.logInWithInBackground(AUTH_TYPE, authData), callback, true);
    }

    /** No Facebook screen is ever opened, so there is no result to take. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
