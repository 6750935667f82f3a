/*
 * storeUser writes the three user strings together, and getUser rebuilds a User from them. clear
 * empties the whole preferences file.
 */
package com.bravizo.effeecc.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravizo.effeecc.models.User;

/**
 * Keeps the signed-in user in the app's SharedPreferences file.
 */
public class MyPreferenceManager {

    private static final String PREF_NAME = "effeecc_prefs";

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_EMAIL = "user_email";

    private final SharedPreferences pref;

    public MyPreferenceManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void storeUser(User user) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getUser right after storeUser already sees the user.
        pref.edit()
                .putString(KEY_USER_ID, user.getId())
                .putString(KEY_USER_TOKEN, user.getToken())
                .putString(KEY_USER_EMAIL, user.getEmail())
                .apply();
        DebugLog.d("Effe ECC", "User stored: " + user.getEmail());
    }

    /**
     * Null when no user id is stored.
     */
    public User getUser() {
        String id = pref.getString(KEY_USER_ID, null);
        // Only the id decides whether a user exists; the token and email may still be null.
        if (id == null) {
            return null;
        }
        return new User(id, pref.getString(KEY_USER_TOKEN, null), pref.getString(KEY_USER_EMAIL, null));
    }

    public void clear() {
        // Removes every key in this file, not only the user ones.
        pref.edit().clear().apply();
    }
}
