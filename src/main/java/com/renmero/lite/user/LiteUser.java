/*
 * Holds one user's id, cookie and language as mutable fields. LitePrefsManager stores it as Gson
 * JSON, and the class is also Serializable. Creating a user logs its id and language.
 */
package com.renmero.lite.user;

import android.util.Log;

import java.io.Serializable;

public class LiteUser implements Serializable {
    private String userId;
    private String cookie;
    private String userLanguage;

    private static final String TAG = "LangDebug";


    public LiteUser(String userId, String cookie, String userLanguage) {
        this.userId = userId;
        this.cookie = cookie;
        this.userLanguage = userLanguage;
        Log.d("LiteUser", "New user created | ID: " + userId + " | Language: " + userLanguage);
    }

    public String getUserId() { return userId; }
    public String getCookie() { return cookie; }
    public String getUserLanguage() { return userLanguage; }

    public void setUserId(String userId) { this.userId = userId; }
    public void setCookie(String cookie) { this.cookie = cookie; }
    public void setUserLanguage(String userLanguage) { this.userLanguage = userLanguage; }
}
