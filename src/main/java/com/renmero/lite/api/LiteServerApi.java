/*
 * Makes blocking HttpURLConnection calls to the chat server and must run off the main thread.
 * fetchOrCreateUser reads the stored cookie from LitePrefsManager and sends it with the device
 * language. It then parses the JSON reply into a LiteUser, saves that user and returns it.
 * startChat returns the raw response body, and updateUserLanguage reports only whether the status
 * was 200. Failures are logged and come back as null or false; exceptions never reach the caller.
 */
package com.renmero.lite.api;

import android.content.Context;
import android.util.Log;

import com.renmero.lite.user.LitePrefsManager;
import com.renmero.lite.user.LiteUser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class LiteServerApi {

    /** The chat server's origin: the system property lite.server, else the shipped address. */
    public static final String SERVER = System.getProperty("lite.server", "https://chat-service.example");
    /**
     * Every endpoint hangs off this path, for example SERVER + "/api/app/user".
     */
    private static final String BASE_URL = SERVER + "/api/app";
    private static final String TAG = "LangDebug";

    /**
     * The context is used only to build a LitePrefsManager.
     */
    private final Context context;

    public LiteServerApi(Context context) {
        this.context = context;
    }

    /**
     * Fetch existing user from server (based on cookieId), or create new anonymous user.
     */
    public LiteUser fetchOrCreateUser() {
        try {

            LitePrefsManager prefsManager = new LitePrefsManager(context);
            LiteUser existingLiteUser = prefsManager.getUser();
            // With no saved user, the cookie sent is empty, as in "?cookieId=&defaultLanguage=en".
            String existingCookieId = existingLiteUser != null
                    ? existingLiteUser.getCookie()
                    : "";
            String defaultLanguage = Locale.getDefault().getLanguage();

            // Build URL with query params
            String urlString = BASE_URL + "/user"
                    + "?cookieId=" + existingCookieId
                    + "&defaultLanguage=" + defaultLanguage;

            Log.d(TAG,"Requesting user with defaultLanguage: " + defaultLanguage);

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Client-Type", "android");
            conn.connect();

            // Only status 200 counts; any other code is logged, and the method falls through to
            // return null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                // The reply must look like {"user":{"id":..., "nativeLanguage":...},
                // "cookieId":...}. A missing key throws JSONException, which is caught, and the
                // method returns null.
                JSONObject json = new JSONObject(sb.toString());
                JSONObject userJson = json.getJSONObject("user");
                String userId =  userJson.getString("id");
                String userLanguage =  userJson.getString("nativeLanguage");
                String cookieId = json.getString("cookieId");

                Log.d(TAG,"LiteServerApi: Received user language from server: " + userLanguage);

                // The cookie from the reply replaces the stored one and is saved before returning,
                // so the next call sends it.
                LiteUser savedLiteUser = new LiteUser(userId,cookieId,userLanguage);
                prefsManager.saveUser(savedLiteUser);
                return savedLiteUser;
            } else {
                Log.e(TAG,"Server error: " + conn.getResponseCode());
            }

        } catch(Exception e){
            // Network, status-reading and JSON errors all end here and turn into a null return.
            Log.e(TAG,"Exception during fetchOrCreateUser", e);
        }

        return null;
    }

    /**
     * Ask server to create a new chat session for current user.
     * @param guestLanguage e.g. "mr", "en", etc.
     * @return the response body, or null on failure.
     */
    public String startChat(String cookieId, String guestLanguage) {
        // Sends a POST whose parameters are all in the query string, with no body. The whole text
        // reply is returned with its line breaks removed.
        try {
            String urlString = BASE_URL + "/start-chat?cookieId=" + cookieId + "&guestLanguage=" + guestLanguage;

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "text/plain");
            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                return sb.toString();
            } else {
                Log.e("LiteServerApi", "Failed to start chat. Code: " + conn.getResponseCode());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Success means an HTTP 200 only; the response body is never read. Any exception yields false.
     */
    public boolean updateUserLanguage(String cookieId, String newLanguage) {
        try {
            Log.d(TAG,"LiteServerApi: updateUSerLanguage " + newLanguage);
            String urlString = BASE_URL + "/user/language?cookieId=" + cookieId + "&newLanguage=" + newLanguage;
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.connect();

            boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            conn.disconnect();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
