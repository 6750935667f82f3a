/*
 * onCreate saves the instance in a static field that getInstance returns, and every screen reaches
 * the shared queue and preference manager through it. Both are created on first use.
 * addToRequestQueue tags each request before adding it.
 */
package com.bravizo.effeecc.app;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravizo.effeecc.helper.MyPreferenceManager;

/**
 * Holds the single Volley queue and the preference manager for the whole app.
 */
public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Null until onCreate runs; getInstance returns it as it is.
     */
    private static MyApplication mInstance;

    private RequestQueue mRequestQueue;
    private MyPreferenceManager pref;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public MyPreferenceManager getPrefManager() {
        if (pref == null) {
            pref = new MyPreferenceManager(this);
        }
        return pref;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue holds on to no activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // All requests share this one tag, so they can be cancelled together by tag.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
}
