package com.facebook;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's AccessToken (Facebook's sign-in service can't be had here). The
 * stand-in Facebook login in com.parse.ParseFacebookUtils makes one for the configured account and
 * sets it as the current token.
 */
public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only keeps the token in a static field, unlike the Facebook SDK, which also stores it and
     * broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }
}
