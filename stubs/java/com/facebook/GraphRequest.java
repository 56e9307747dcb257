package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (Facebook's Graph API can't be had here). It
 * answers "/me", the only path the app asks for, with the stand-in Facebook account: the token's
 * user id, and the name, email and picture URL from the Java system properties
 * dalvivex.facebook.name, dalvivex.facebook.email and dalvivex.facebook.picture, or else the
 * environment variables DALVIVEX_FACEBOOK_NAME, DALVIVEX_FACEBOOK_EMAIL and
 * DALVIVEX_FACEBOOK_PICTURE. As on Graph, the answer has "id" and the asked "fields" that the
 * account has, the picture shaped as {"picture": {"data": {"url": ...}}}.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * graphPath and httpMethod are ignored, so every path gets the "/me" answer, unlike the Graph
     * API, which answers the path asked.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.parameters = parameters;
        this.callback = callback;
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            // A null parameters Bundle throws here, while the Facebook SDK accepts null
            // parameters.
            for (String field : parameters.getString("fields", "").split(",")) {
                // A field may carry modifiers, as in "picture.type(large)".
                String name = field.split("[.({]")[0].trim();
                if (name.equals("name") || name.equals("email")) {
                    me.putOpt(name, setting(name));
                } else if (name.equals("picture") && setting("picture") != null) {
                    me.put("picture", new JSONObject().put("data",
                            new JSONObject().put("url", setting("picture"))));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse(me));
            }
        });
    }

    private static String setting(String name) {
        return System.getProperty("dalvivex.facebook." + name,
                System.getenv("DALVIVEX_FACEBOOK_" + name.toUpperCase()));
    }
}
