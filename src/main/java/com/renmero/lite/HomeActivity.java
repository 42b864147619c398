package com.renmero.lite;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renmero.lite.api.LiteServerApi;
import com.renmero.lite.language.LabelManager;
import com.renmero.lite.language.Language;
import com.renmero.lite.language.LanguageManager;
import com.renmero.lite.user.LitePrefsManager;
import com.renmero.lite.user.LiteUser;
import com.renmero.lite.websocket.LiteWebSocketManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HomeActivity
 *
 * It performs the following tasks:
 * 1. Generates a QR code that guests can scan to join a new chat.
 * 2. Creates a chat session and stores its ID.
 * 3. Connects to the server via WebSocket to receive chat join events.
 * 4. If a guest joins, the user is redirected to ChatActivity.
 * 5. Allows the user to change the user's language preference and updates the UI accordingly.
 * 6. Copies the encoded chat address upon pressing the code image
 */

public class HomeActivity extends AppCompatActivity {

    // UI elements for user language, it can be changed while waiting for a guest
    private Button userLanguageButton;

    // QR code display cycles every X miliseconds, see QR_TIMEOUT_MS constant.
    private Runnable qrRefreshRunnable;
    private long qrRefreshAt; // SystemClock.elapsedRealtime at which qrRefreshRunnable is due
    /**
     * 600000 ms is 10 minutes; both the countdown and the automatic refresh use this value, so
     * they expire together.
     */
    private static final long QR_TIMEOUT_MS = 600000;  // 10 minutes
    private CountDownTimer qrCountdownTimer;
    private Handler qrRefreshHandler = new Handler();

    // ImageView to show generated QR code
    private ImageView qrCodeImage;

    // Stores the generated QR code encoded chat address 
    private String currentQrUrl;

    // TextView to present scan to join label
    private TextView scanLabelUser;

    //For debugging
    private static final String TAG = "LangDebug";

    // Preference manager to store/retrieve user info
    private LitePrefsManager prefsManager;

    // Current authenticated user
    private LiteUser currentUser;

    // Language selections
    private String userLanguage = "en"; // The user's language
    /**
     * startChat sends this value to the server; it changes only when the picker is used with
     * isUser false.
     */
    private String guestLanguage = "en"; // The guest's language - Will be updated when the user picks a language.

    // Chat session data
    private String currentChatId;


    // API for talking to the backend server
    private LiteServerApi serverApi;

    /**
     * onCreate -- Initialize UI, preferences, calls startChat, setup listeners
     * 1. Loads the user from preferences.
     * 2. Localizes labels.
     * 3. Sets up the user language button.
     * 4. Automatically starts a chat by generating a QR code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        Log.d("HomeActivity", "HomeActivity started | Loaded user language: " + userLanguage);

        // Button to change the user's language
        userLanguageButton = findViewById(R.id.button_user_language);
        qrCodeImage = findViewById(R.id.image_qr_code);
        qrCodeImage.setOnClickListener(this::copyChatAddress);
        qrCodeImage.setClickable(true);
        qrCodeImage.setFocusable(true);
        scanLabelUser = findViewById(R.id.label_scan_to_join_user);
        Button qrRefreshTimer = findViewById(R.id.button_qr_refresh_timer);

        // Manual cycle for the QR code
        qrRefreshTimer.setOnClickListener(v -> startChat());


        // Load user info from preferences
        prefsManager = new LitePrefsManager(this);
        serverApi = new LiteServerApi(this);


        currentUser = prefsManager.getUser();

        // With no stored user, userLanguage stays "en" and startChat returns early, so no QR code
        // is shown.
        if (currentUser != null) {
            userLanguage = currentUser.getUserLanguage();
            Log.d(TAG, "HomeActivity: Got USer Language: " + userLanguage);

            // If somehow language is missing, fallback to system's language or English
            if (userLanguage == null || userLanguage.isEmpty()) {
                String systemLang = Locale.getDefault().getLanguage(); // e.g. "en", "es"
                if (LanguageManager.getInstance().getLanguage(systemLang) != null) {
                    userLanguage = systemLang;
                } else {
                    userLanguage = "en"; // final fallback
                }

                // Update user object and save it
                currentUser.setUserLanguage(userLanguage);
                prefsManager.saveUser(currentUser);
            }

            // Load label file for the current user language
            LabelManager.setLanguage(userLanguage);
        }

        // Configure labels and button text
        if (LanguageManager.getInstance().getLanguage(userLanguage) != null) {
            // updateLanguageLabels, called next, replaces this text with its own format.
            userLanguageButton.setText(LabelManager.get("from") + ": " + getLanguageDisplay(userLanguage));
        }
        updateLanguageLabels();

        // Open language picker for the user
        userLanguageButton.setOnClickListener(v -> showLanguagePicker(true));

        // Start a new chat and generate QR code
        startChat();

    }

    private void updateLanguageLabels() {
        userLanguageButton.setText(LabelManager.get("from") + " " + getLanguageDisplay(userLanguage));

        // Scan label uses the user's language
        scanLabelUser.setText(LabelManager.get("scanToJoin", userLanguage));
    }


    private String getLanguageDisplay(String code) {
        Language lang = LanguageManager.getInstance().getLanguage(code);
        // An unknown code is shown upper-cased (for example "xx" becomes "XX"); a null code
        // throws.
        return lang != null ? lang.getNativeName() + " (" + lang.getEnglishName() + ")" : code.toUpperCase();
    }

    /**
     * Starts a new chat:
     * - Calls server API to request a chat ID.
     * - Generates a QR code with the chat link.
     * - Opens a WebSocket to listen for guest connection events.
     */
    private void startChat() {
        if (currentUser == null) {
            Log.d("HomeActivity", LabelManager.get("user_not_ready", userLanguage)); // "User not ready yet"
            return;
        }

        // The server call is made off the main thread; all view changes are posted back with
        // runOnUiThread.
        new Thread(() -> {
            String newChatId = serverApi.startChat(currentUser.getCookie(), guestLanguage);

            runOnUiThread(() -> {

                // A null ID means the server call failed; the old QR code, timers and socket stay
                // as they were.
                if (newChatId != null) {
                    currentChatId = newChatId;
                    String url = "https://talkly.example/lite_guest?chatId=" + newChatId;
                    // currentQrUrl and the QR image hold the same text, so the copied address
                    // matches what is scanned.
                    currentQrUrl = url;
                    generateQRCode(url);
                    qrCodeImage.setVisibility(View.VISIBLE);

                    //Revive the QR code image
                    qrCodeImage.setAlpha(1.0f);
                    qrCodeImage.setClickable(true);

                    updateLanguageLabels();
                    openWebSocket(newChatId); // Listen for guest connection
                    // The countdown and the refresh both restart from QR_TIMEOUT_MS, so a manual
                    // refresh also pushes back the automatic one.
                    restartQrTimer(findViewById(R.id.button_qr_refresh_timer)); // Reset QR code timer
                    scheduleQrRefresh(); // Schedule automatic QR code refresh
                } else {
                    Log.d("HomeActivity", LabelManager.get("failed_to_start_chat", userLanguage));
                }
            });
        }).start();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // This removes the pending QR refresh; onResume posts it again for the time it was due.
        qrRefreshHandler.removeCallbacksAndMessages(null);
        LiteWebSocketManager.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The QR refresh that onPause removed is due at its old time; at once if that has passed.
        if (qrRefreshRunnable != null) {
            qrRefreshHandler.removeCallbacks(qrRefreshRunnable); // at most one pending
            qrRefreshHandler.postDelayed(qrRefreshRunnable, qrRefreshAt - SystemClock.elapsedRealtime());
        }
        // Reconnect to the current chat's WebSocket and ping the server with user-reconnected
        if (currentChatId != null && currentUser != null) {
            LiteWebSocketManager.connect(
                    currentChatId,
                    currentUser,
                    sharedListener,
                    getApplicationContext()
            );

            // The 1-second delay gives the new connection time to open before the ping is sent.
            new Handler().postDelayed(() -> {
                JSONObject msg = new JSONObject();
                try {
                    msg.put("type", "user-reconnected");
                    msg.put("chatId", currentChatId);
                    LiteWebSocketManager.send(msg.toString());
                    Log.d("HomeActivity", "Sent user-reconnected ping");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, 1000); // Wait 1 second after reconnect
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (qrCountdownTimer != null) {
            qrCountdownTimer.cancel();
        }
    }

    // Schedules a refresh of the QR code after QR_TIMEOUT_MS milliseconds.
    private void scheduleQrRefresh() {
        // Removing the earlier runnable keeps at most one refresh pending.
        if (qrRefreshRunnable != null) {
            qrRefreshHandler.removeCallbacks(qrRefreshRunnable);
        }

        qrRefreshRunnable = () -> {
            // Show a short toast to notify the user
            Toast.makeText(this, "QR code expired. Generating new one...", Toast.LENGTH_SHORT).show();

            // Restart chat session and generate new QR code
            startChat();

        };

        qrRefreshAt = SystemClock.elapsedRealtime() + QR_TIMEOUT_MS;
        qrRefreshHandler.postDelayed(qrRefreshRunnable, QR_TIMEOUT_MS);
    }


    /**
     * Generates a QR code bitmap from the provided text and shows it in the UI.
     */
    private void generateQRCode(String text) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // The matrix is encoded at the bitmap's own size, so each module maps directly to
            // pixels: 500 × 500 gives 250,000 setPixel calls.
            int width = 500;
            int height = 500;
            // RGB_565 is enough because only black and white are drawn.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            com.google.zxing.common.BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            qrCodeImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the encoded chat address (currentQrUrl) to clipboard
     * Gives user feedback via haptic and toast
     */

    private void copyChatAddress(View v) {
        // currentQrUrl is null before the first chat starts and after the countdown expires, so an
        // expired address is never copied.
        if (currentQrUrl == null || currentQrUrl.isEmpty()) {
            Toast.makeText(this, "No chat address yet.", Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("Talkly chat link", currentQrUrl);
        clipboard.setPrimaryClip(clip);

        // Light haptic feedback for touch
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        Toast.makeText(this, "Chat address copied", Toast.LENGTH_SHORT).show();
    }

    /** Use it to restart the timer when a new QR has been generated
     cancels existing QR timer and starts a new countdown that updates QR button with formatted
     time remaining
     Indicates freshness/expiry
     Countdown updates once every second
    */

    private void restartQrTimer(Button button) {
        if (qrCountdownTimer != null) {
            qrCountdownTimer.cancel();
        }

        qrCountdownTimer = new CountDownTimer(QR_TIMEOUT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops partial seconds; for example, 125,400 ms gives 125 s,
                // shown as 02:05.
                int totalSeconds = (int)(millisUntilFinished / 1000);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                String formatted = String.format(Locale.getDefault(), "\u27f3 %02d:%02d", minutes, seconds);
                button.setText(formatted);
            }

            @Override
            public void onFinish() {
                button.setText("Expired \ud83d\udd01");
                // Expiry only disables copying and dims the code; the refresh runnable, due at the
                // same time, starts the new chat.
                currentQrUrl = null;
                qrCodeImage.setAlpha(0.35f); // soften opacity
                qrCodeImage.setClickable(false); // disable click
            }
        }.start();
    }


    /**
     * Opens a WebSocket to the server for the given chat ID.
     * Listens for incoming messages and redirects to ChatActivity once a guest joins.
     */
    private void openWebSocket(String chatId) {
        LiteWebSocketManager.connect(chatId, currentUser, sharedListener, getApplicationContext());
    }

    /**
     * onResume and openWebSocket both pass this same listener, so every connection handles events
     * the same way.
     */
    private final LiteWebSocketManager.Listener sharedListener = new LiteWebSocketManager.Listener() {

        @Override
        public void onMessageReceived(String message) {
            handleMessage(message);
        }

        @Override
        public void onError(String error) {
            Log.d("HomeActivity", "WebSocket error: " + error);
        }

        @Override
        public void onDisconnected() {
            Log.d("HomeActivity", "WebSocket disconnected.");
        }

        @Override
        public void onGuestJoined() {
            Log.d("HomeActivity", "Guest joined.");
        }
    };

    /**
     * Listens for incoming messages via WebSocket.
     * Specifically watches for an "open-user-chat" event indicating a guest has joined.
     * Once detected, launches ChatActivity.
     */
    private void handleMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");

            if ("open-user-chat".equals(type)) {
                // optString returns "" for missing fields, so ChatActivity gets empty strings
                // rather than null and does not exit.
                String chatId = json.optString("chatId");
                String guestId = json.optString("guestId");

                runOnUiThread(() -> {
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("chatId", chatId);
                    intent.putExtra("currentUser", currentUser); // Pass the current user
                    intent.putExtra("guestId", guestId);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack. Its onPause, with the
                    // disconnect, runs before ChatActivity connects.
                    finish();
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Displays a language picker for either user or guest.
     * When a language is selected:
     * - Updates labels and text
     */
    private void showLanguagePicker(boolean isUser) {
        Log.d(TAG, "Home Activity: Language picker opened for " + (isUser ? "user" : "guest") +
                " | Current lang: " + (isUser ? userLanguage : guestLanguage));

        List<Language> languages = LanguageManager.getInstance().getLanguages();
        List<Language> menuLanguages = new ArrayList<>();
        List<String> displayNames = new ArrayList<>();

        // Prepare list of menu-visible languages
        for (Language l : languages) {
            // Only menu languages are listed; menuLanguages and displayNames are filled together,
            // so their indices match.
            if (l.getMenuLanguage()) {
                menuLanguages.add(l);
                displayNames.add(l.getNativeName() + " (" + l.getEnglishName() + ")");
            }
        }

        String[] items = displayNames.toArray(new String[0]);

        new AlertDialog.Builder(this)
                .setTitle(isUser ? LabelManager.get("from", userLanguage) : LabelManager.get("to", userLanguage))
                .setItems(items, (dialog, which) -> {
                    // which indexes items, and items has the same order as menuLanguages.
                    Language selectedLang = menuLanguages.get(which);

                    if (isUser) {
                        userLanguage = selectedLang.getCode();
                        currentUser.setUserLanguage(userLanguage); // the chat and a reconnect read it
                        // The label language is switched before the button text and
                        // updateLanguageLabels read labels.
                        LabelManager.setLanguage(userLanguage); // Now user labels (including home screen) are changed
                        userLanguageButton.setText(LabelManager.get("from") + ": " + getLanguageDisplay(userLanguage));

                        new Thread(() -> {
                            boolean success = serverApi.updateUserLanguage(currentUser.getCookie(), userLanguage);
                            // Preferences are updated only if the server accepts the change;
                            // otherwise userLanguage in memory differs from the saved value.
                            if (success) {
                                prefsManager.updateUserLanguage(userLanguage);
                            } else {
                                Log.d("HomeActivity", LabelManager.get("failed_to_update_language_on_server", userLanguage));
                            }

                        }).start();

                        // Send to server for instant guest refresh
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", "user-language-selected");
                            json.put("language", userLanguage);
                            LiteWebSocketManager.send(json.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        guestLanguage = selectedLang.getCode();
                    }

                    Log.d("HomeActivity", "Language picker selection | " + (isUser ? "User" : "Guest") + " chose: " + selectedLang.getCode());
                    updateLanguageLabels();
                })
                .show();
    }
}
