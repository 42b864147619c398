package com.renmero.lite;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmero.lite.adapter.ChatMessageAdapter;
import com.renmero.lite.language.LabelManager;
import com.renmero.lite.language.Language;
import com.renmero.lite.language.LanguageManager;
import com.renmero.lite.model.ChatMessage;
import com.renmero.lite.user.LiteUser;
import com.renmero.lite.websocket.LiteWebSocketManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChatActivity: Chat Interface
 *
 * This activity handles the chat UI and WebSocket communication.
 * It displays a chat message list using a RecyclerView and uses WebSocket
 * to send and receive chat messages in real time.
 *
 * Core responsibilities:
 * - Connect to the WebSocket using chatId and the current user.
 * - Display messages in the chat interface.
 * - Handle incoming and outgoing messages from both user and guest.
 * - Process and display translated messages if available.
 */
public class ChatActivity extends AppCompatActivity {

    // UI Components
    private RecyclerView recyclerView;
    private EditText messageInput;
    private ImageButton sendButton;
    private ImageButton ttsToggleButton;
    private Button endChatButton;

    // Text-to-Speech
    private TextToSpeech tts;
    private boolean isTtsEnabled = false;

    // Chat Data
    private List<ChatMessage> messageList = new ArrayList<>();
    private ChatMessageAdapter adapter;
    private String chatId, guestId;

    // User info
    private LiteUser currentUser;

    /**
     * Called when the activity is first created.
     * Initializes UI components, loads chat info & user info, and connects to WebSocket.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Retrieve passed extras (chatId, guestId, currentUser)
        chatId = getIntent().getStringExtra("chatId");
        guestId = getIntent().getStringExtra("guestId");
        // All three extras are required; if any is missing the activity finishes before TTS, views
        // or the socket are set up, which is why onDestroy checks tts for null.
        currentUser = (LiteUser) getIntent().getSerializableExtra("currentUser");

        // Exit if any extra is missing
        if (chatId == null || guestId == null || currentUser == null) {
            System.out.println("Missing chat info");
            finish();
            return;
        }

        // Initialize TextToSpeech
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                if (currentUser != null) {
                    String userLang = currentUser.getUserLanguage();
                    // The user's language code (for example "es") becomes the TTS locale.
                    Locale desiredLocale = new Locale(userLang);
                    int langResult = tts.setLanguage(desiredLocale);

                    // Either result means the engine cannot speak this locale, so the device
                    // default locale is used instead.
                    if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault()); // fallback to system default
                    }

                    // Set voice by preferredVoiceAndroid
                    try {
                        // If the code has no Language entry, the call on langModel throws, the
                        // catch below handles it, and the engine keeps its default voice.
                        Language langModel = LanguageManager.getInstance().getLanguage(userLang);
                        String voiceName = langModel.getPreferredVoiceAndroid();

                        Set<Voice> voices = tts.getVoices();
                        if (voiceName != null && voices != null) {
                            for (Voice v : voices) {
                                // Voice names must match exactly; the first match wins, and no
                                // match leaves the current voice unchanged.
                                if (v.getName().equals(voiceName)) {
                                    tts.setVoice(v);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // Set up TTS toggle button
        ttsToggleButton = findViewById(R.id.button_tts_toggle);

        // This must run after ttsToggleButton is assigned, because updateTtsIcon reads it.
        updateTtsIcon(); // Set initial state

        ttsToggleButton.setOnClickListener(v -> {
            // The flag only decides whether later messages are spoken; it does not stop speech
            // already in progress.
            isTtsEnabled = !isTtsEnabled;
            updateTtsIcon(); // update icon when toggled
        });

        // Initialize UI elements
        recyclerView = findViewById(R.id.recyclerView_chat);
        messageInput = findViewById(R.id.editText_message);
        messageInput.setHint(LabelManager.get("typeMessage"));
        sendButton = findViewById(R.id.button_send);
        endChatButton = findViewById(R.id.button_end_chat);

        // Handle End Chat button click
        findViewById(R.id.button_end_chat).setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle(LabelManager.get("endChat"))
                    .setMessage(LabelManager.get("confirm"))
                    .setPositiveButton(LabelManager.get("yes"), (dialog, which) -> {
                        LiteWebSocketManager.disconnect();

                        // Restart SplashActivity
                        Intent intent = new Intent(this, SplashActivity.class);
                        // CLEAR_TOP closes any activities above an existing SplashActivity in the
                        // task, so the user returns to a fresh start.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    })
                    .setNegativeButton(LabelManager.get("no"), null)
                    .show();
        });

        // Set up RecyclerView with adapter
        adapter = new ChatMessageAdapter(messageList, currentUser.getUserId(), this::showTranslationPopup);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Set up send button
        sendButton.setOnClickListener(v -> sendMessage());
        endChatButton.setText(LabelManager.get("endChat"));

        // Establish WebSocket connection
        connectWebSocket();
    }

    /**
     * On resume, reconnect to WebSocket if necessary.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this check stops a second connect on first
        // start.
        if (!LiteWebSocketManager.isConnected()) {
            connectWebSocket();
        }
    }



    /**
     * On pause, disconnect WebSocket.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Disconnecting on pause means messages are not received while paused; on resume, a resent
        // message is dropped by the messageId check.
        LiteWebSocketManager.disconnect();
    }

    /**
     * Connects to the shared WebSocket for this chat session.
     * Sets a listener for incoming messages and connection events.
     */
    private void connectWebSocket() {
        LiteWebSocketManager.connect(chatId, currentUser, webSocketListener, getApplicationContext());
    }

    /**
     * Listener to handle WebSocket events.
     * Updates the RecyclerView when new messages arrive.
     */
    private final LiteWebSocketManager.Listener webSocketListener = new LiteWebSocketManager.Listener() {
        @Override
        public void onMessageReceived(String messageJson) {
            // Parsing is moved to the UI thread because it changes messageList and the adapter.
            runOnUiThread(() -> handleIncomingMessage(messageJson));
        }

        @Override
        public void onError(String error) {
            System.out.println("WebSocket error.");
        }

        @Override
        public void onDisconnected() {
            System.out.println("WebSocket disconnected.");
        }

        @Override
        public void onGuestJoined() {
            runOnUiThread(() -> Toast.makeText(ChatActivity.this, "Guest joined!", Toast.LENGTH_SHORT).show());
        }
    };

    /**
     * Handles incoming JSON message from WebSocket.
     * Parses the message and adds it to the chat list if it's not a duplicate.
     */
    private void handleIncomingMessage(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // optString returns "" for a missing type, so anything other than a "message" event is
            // ignored.
            if (!"message".equals(root.optString("type"))) return;

            JSONObject msg = root.getJSONObject("message");

            String messageId = msg.getString("messageId");
            // Messages are deduplicated by messageId with a linear scan of the whole list.
            if (containsMessage(messageId)) return;

            // Build a ChatMessage object from the incoming JSON
            ChatMessage message = new ChatMessage(
                    messageId,
                    chatId,
                    msg.getString("senderId"),
                    msg.getString("receiverId"),
                    msg.getString("originalMessage"),
                    msg.getString("translatedMessage"),
                    msg.getString("timestamp"),
                    msg.getInt("confidence")
            );

            // Update the chat list
            messageList.add(message);
            // The new item is always last, at index size - 1.
            adapter.notifyItemInserted(messageList.size() - 1);


            // Auto-scroll to latest message
            scrollToBottom();

            // TTS for translated message, but only if not sent by the current user
            if (isTtsEnabled && !message.getSenderId().equals(currentUser.getUserId())) {
                tts.speak(message.getTranslatedMessage(), TextToSpeech.QUEUE_FLUSH, null, "ttsIncoming");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prevents duplicate messages by checking messageId.
     */
    private boolean containsMessage(String messageId) {
        for (ChatMessage m : messageList) {
            if (m.getMessageId().equals(messageId)) return true;
        }
        return false;
    }

    /**
     * Sends a chat message via WebSocket to the server.
     */
    private void sendMessage() {
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty()) return;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        // With the UTC zone, the XXX pattern writes the offset as "Z".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = sdf.format(new Date());


        JSONObject msgJson = new JSONObject();
        try {
            msgJson.put("type", "chat-message");
            msgJson.put("chatId", chatId);
            msgJson.put("senderId", currentUser.getUserId());
            msgJson.put("receiverId", guestId);
            // Nothing is added to messageList here; the list only grows from incoming "message"
            // events.
            msgJson.put("content", text);
            msgJson.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            LiteWebSocketManager.send(msgJson.toString());
            // The input is cleared only if send returns without throwing, so the text remains
            // after a failure.
            messageInput.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to send message: " + e.getMessage());
        }
    }

    /**
     * Scrolls RecyclerView to show the latest message.
     */
    private void scrollToBottom() {
        // This is called only after an insert, so the count is at least 1 and the position is
        // never -1.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Shows the text that the bubble does not show in a centered toast and speaks the bubble's text if TTS is enabled.
     */
    private void showTranslationPopup(String otherMessage, String displayedMessage) {
        Toast toast = Toast.makeText(this, otherMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // Speak the bubble's text if TTS is enabled
        if (isTtsEnabled && tts != null && !displayedMessage.isEmpty()) {
            tts.speak(displayedMessage, TextToSpeech.QUEUE_FLUSH, null, "ttsPopup");
        }
    }

    // To Update TTS icon based on state
    private void updateTtsIcon() {
        int iconRes = isTtsEnabled ? R.drawable.ic_volume_on1 : R.drawable.ic_volume_off;
        ttsToggleButton.setImageResource(iconRes);
    }

    /* Disconnect TextToSpeech; Stops and shuts down the TextToSpeech engine
    to release resources when the activity is destroyed.*/

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LiteWebSocketManager.disconnect();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
}
