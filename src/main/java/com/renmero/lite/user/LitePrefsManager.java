/*
 * Keeps one LiteUser as a Gson JSON string under a single key in private SharedPreferences. Each
 * update reads the stored user, changes one field and saves the whole object again. Updates do
 * nothing when no user is stored. getUserLanguage falls back to the device locale's language.
 */
package com.renmero.lite.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Locale;

public class LitePrefsManager {
    private static final String PREFS_NAME = "LiteUserPrefs";
    private static final String KEY_USER_OBJECT = "liteUser";
    private final SharedPreferences prefs;
    private final Gson gson;
    private static final String TAG = "LangDebug";

    public LitePrefsManager(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    public void saveUser(LiteUser user) {
        String json = gson.toJson(user);
        Log.d(TAG, "LitePrefsManager: Saving user with language: " + user.getUserLanguage());
        // apply writes to disk in the background but updates the in-memory prefs at once, so a
        // getUser right after sees the new user.
        prefs.edit().putString(KEY_USER_OBJECT, json).apply();
    }

    /**
     * Each call builds a new object from the JSON, so changes to it are kept only after saveUser.
     */
    public LiteUser getUser() {
        String json = prefs.getString(KEY_USER_OBJECT, null);
        if (json != null) {
            LiteUser user = gson.fromJson(json, LiteUser.class);
            Log.d(TAG, "LitePrefsManager: Loaded user from prefs with language: " + user.getUserLanguage());
            return user;
        }
        return null;
    }
    /**
     * newLang is stored as given, null included, and getUserLanguage then falls back to the
     * locale.
     */
    public void updateUserLanguage(String newLang) {
        LiteUser user = getUser();
        if (user != null) {
            user.setUserLanguage(newLang);
            Log.d(TAG, "LitePrefsManager: Update language: " + user.getUserLanguage());
            saveUser(user);
        }
    }

    public String getUserLanguage() {
        LiteUser user = getUser();
        if (user != null && user.getUserLanguage() != null) {
            return user.getUserLanguage();
        }
        // Returns the bare language, e.g. "en" for an en_US device.
        return Locale.getDefault().getLanguage();
    }


    public void updateCookie(String cookie) {
        LiteUser user = getUser();
        if (user != null) {
            user.setCookie(cookie);
            saveUser(user);
        }
    }

    /**
     * Removes every key in this prefs file, not only the user.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
