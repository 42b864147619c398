/*
 * Loads UI labels, then on a background thread initializes LanguageManager and fetches or creates
 * the user through LiteServerApi. It settles the user's language against the supported set, saves
 * the user, and opens HomeActivity after a short delay. On a null user or any exception it shows a
 * toast and closes instead. All UI work, such as starting the next screen, toasting or finishing,
 * is posted back to the main thread.
 */
package com.renmero.lite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renmero.lite.api.LiteServerApi;
import com.renmero.lite.language.LabelManager;
import com.renmero.lite.language.LanguageManager;
import com.renmero.lite.user.LitePrefsManager;
import com.renmero.lite.user.LiteUser;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    private LitePrefsManager prefsManager;
    private LiteServerApi serverApi;
    private static final int SPLASH_DELAY_MS = 500; // optional splash effect
    private static final String TAG = "LangDebug";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Labels load synchronously on the main thread, before the background work starts, so they
        // are ready before anything else runs.
        LabelManager.loadLabels(getApplicationContext());
        prefsManager = new LitePrefsManager(this);
        serverApi = new LiteServerApi(this);

        initializeApp();
    }

    private void initializeApp() {
        // Network and language loading run off the main thread, because Android rejects network
        // calls made on the UI thread.
        new Thread(() -> {
            try {
                // 1️⃣ Initialize LanguageManager
                LanguageManager.getInstance().init(getApplicationContext());
                Log.d(TAG, "SplashActivity: Languages loaded successfully.");

                // 2️⃣ Fetch user from server
                LiteUser user = serverApi.fetchOrCreateUser();

                // Only a non-null user leads to HomeActivity. On null or any exception the splash
                // screen says so and closes; nothing retries.
                if (user != null) {
                    String lang = user.getUserLanguage();

                    // If the user's language is missing or unsupported
                    if (lang == null || lang.isEmpty() || LanguageManager.getInstance().getLanguage(lang) == null) {

                        // Detect OS language
                        String osLang = Locale.getDefault().getLanguage();
                        Log.d(TAG, "SplashActivity: Detected OS language: " + osLang);

                        // If supported, use OS language, else fallback English
                        if (LanguageManager.getInstance().getLanguage(osLang) != null) {
                            user.setUserLanguage(osLang);
                        } else {
                            user.setUserLanguage("en");
                        }
                    }

                    // Save user to preferences
                    prefsManager.saveUser(user);
                    Log.d("SplashActivity", "User loaded: " + user.getUserId());

                    // 3️⃣ Navigate to HomeActivity on main thread after delay
                    new Handler(getMainLooper()).postDelayed(() -> {
                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(intent);
                        // Finishing removes the splash from the back stack, so Back from
                        // HomeActivity does not return here.
                        finish();
                    }, SPLASH_DELAY_MS);

                } else {
                    Log.d("SplashActivity", "Failed to connect to server.");
                    runOnUiThread(() -> showErrorAndExit("Failed to connect to server."));
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SplashActivity", "Failed to connect to server" + e.getMessage());
                runOnUiThread(() -> showErrorAndExit("Failed to connect to server."));
            }
        }).start();
    }

    /**
     * The toast is shown before finish(), and it stays on screen after the activity closes because
     * it is not tied to the activity's window.
     */
    private void showErrorAndExit(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
