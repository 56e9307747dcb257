/*
 * Runs once per process to set up the Parse backend, push installation and Facebook login, then
 * serves as a process-wide holder of shared networking state. The static instance is assigned in
 * onCreate, so getInstance returns null until the application has been created. Volley's request
 * queue, the image loader and its bitmap cache are each built lazily on first request and reused
 * afterwards; getImageLoader depends on getRequestQueue having filled the queue field. The
 * userReady flag is not set here and keeps its default false until another component calls
 * setUserReady.
 */
package com.dalvivex;

import android.support.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.newsfeed.list_view_clases.BitmapLruCache;
import com.dalvivex.post.offer.Offer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;

import java.util.Date;

public class DefaultApplication extends MultiDexApplication {

    public boolean isUserReady() {
        return userReady;
    }

    public void setUserReady(boolean userReady) {
        this.userReady = userReady;
    }

    /**
     * Written by the splash screen from Utils.isBusinessAccount after the user is fetched; false
     * until then.
     */
    private boolean userReady;

    public static final String TAG = DefaultApplication.class.getSimpleName();

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /**
     * Package-private cache handed to the ImageLoader as its image cache, created on first use by
     * getNewsFeedData.
     */
    BitmapLruCache newsFeedData;
    private static DefaultApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false); //disabled analytics to this app
        instance = this;
        // Registered before Parse.initialize so Parse can build Offer instances for that class's
        // objects.
        ParseObject.registerSubclass(Offer.class);


        String APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
        String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
        String SERVER = getString(R.string.parse_server_url);


        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(APPLICATION_ID)
                .clientKey(CLIENT_KEY)
                .server(SERVER)
                .build());

        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);

        ParseInstallation parseInstalation = ParseInstallation.getCurrentInstallation();
        ParseUser user = ParseUser.getCurrentUser();

        // The installation gets the sender id and, when a user is logged in, a pointer to that
        // user, so pushes can be matched to the account.
        if(parseInstalation!= null) {
            parseInstalation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");

            if( user != null ) {
                parseInstalation.put("user", user);
            }

            parseInstalation.saveInBackground();
        }

        if( user != null ) {
            // Stamps the logged-in user's last-entry column with the current time on every process
            // start, saved asynchronously.
            user.put(ParseColumns.UserFields.lastEntry.getJsonName(), new Date());
            user.saveInBackground();
        }

        ParsePush.subscribeInBackground("");

        ParseFacebookUtils.initialize(getApplicationContext());
    }

    public static synchronized DefaultApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called for its side effect: the constructor below reads the requestQueue field directly,
        // which would still be null on a first call.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.requestQueue,
                    getNewsFeedData());
        }
        return this.imageLoader;
    }

    public BitmapLruCache getNewsFeedData() {
        if (newsFeedData == null) {
            newsFeedData = new BitmapLruCache();
        }
        return this.newsFeedData;
    }
}
