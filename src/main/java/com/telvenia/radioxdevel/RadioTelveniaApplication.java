/*
 * Keeps process-wide state in static fields: the application context captured in onCreate, the
 * AppState handed over by SplashActivity, and the episode being played. It also holds a Volley
 * queue and an analytics logger, both created lazily. Every static helper reads context, so they
 * work only after onCreate has run. The network helpers queue GET requests whose listeners Volley
 * calls back on the main thread.
 */
package com.telvenia.radioxdevel;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvenia.app906.R;

import org.json.JSONObject;

import java.util.List;

import analytics.FacebookLogger;
import model.AppState;
import model.FavoritePodcast;
import model.Podcast;

// The Application: holds the loaded station (AppState), the episode being played, Volley requests and analytics.
public class RadioTelveniaApplication extends Application {
    private static final String TAG = "RadioTelveniaApp";
    private static Context context;
    private static AppState appState;
    private static RequestQueue requestQueue;
    private static FacebookLogger logger;
    /**
     * Public and mutable; any component may set or read the current episode.
     */
    public static Podcast currentPodcast;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }

    public static AppState getAppState() {
        return appState;
    }

    /**
     * Returns the same AppState as getAppState. Both return null until SplashActivity has stored
     * one.
     */
    public static AppState getInstance() {
        return appState;
    }

    /**
     * Package-private; SplashActivity calls it once the config images have been downloaded.
     */
    static void setAppState(AppState state) {
        appState = state;
    }

    /**
     * Reads the stored favourites through FavoritePodcast.list on every call; nothing is cached
     * here.
     */
    public static List<FavoritePodcast> getFavorites() {
        return FavoritePodcast.list(context);
    }

    public static int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Created on the first request, and all later requests share this one queue.
     */
    private static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static void requestJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Log.d(TAG, "requestJson " + url);
        // A null body makes this a plain GET. If the response does not parse as a JSON object,
        // errorListener is called instead of listener.
        getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    public static void requestString(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Log.d(TAG, "requestString " + url);
        getRequestQueue().add(new StringRequest(Request.Method.GET, url, listener, errorListener));
    }

    /**
     * Created on the first logged event with the app id from string resources, then reused.
     */
    private static FacebookLogger getLogger() {
        if (logger == null) {
            logger = FacebookLogger.create(context, context.getString(R.string.facebook_app_id));
        }
        return logger;
    }

    public static void logEvent(String eventName) {
        Log.d(TAG, "logEvent " + eventName);
        getLogger().logEvent(eventName);
    }

    public static void logEventParams(String eventName, Bundle params) {
        Log.d(TAG, "logEventParams " + eventName + " " + params);
        getLogger().logEvent(eventName, params);
    }
}
