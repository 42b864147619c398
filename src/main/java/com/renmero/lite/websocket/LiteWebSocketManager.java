/*
 * Keeps a single static OkHttp WebSocket to the chat server for one chat. connect closes any
 * earlier socket and opens a new one. On open it sends the register, initial-messages and
 * user-reconnected messages, then starts a 30 s heartbeat and a short burst of 2 s pulses.
 * Incoming text goes to the listener. On close or failure the timers stop and, unless disconnect
 * was called, a reconnect runs on the main looper with a delay that doubles up to 16 s. Socket
 * callbacks run on OkHttp threads and timers on the main thread, and both share the static fields.
 */
package com.renmero.lite.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renmero.lite.api.LiteServerApi;
import com.renmero.lite.user.LiteUser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LiteWebSocketManager {

    private final static String TAG = "UserLangDebug";
    private final static int HEARTBEAT_INTERVAL_MS = 30000;
    private final static int EARLY_PULSE_INTERVAL_MS = 2000;
    /**
     * Traced: pulses go out at 2, 4, 6, 8 and 10 s after open; the run at 12 s sees count 5 and
     * stops rescheduling.
     */
    private final static int EARLY_PULSE_COUNT_MAX = 5;

    private static final int MAX_RECONNECT_DELAY_MS = 16000;
    /**
     * Read when a reconnect is posted and doubled after it fires, so delays run 2, 4, 8, 16, 16 s
     * until onOpen resets it to 2000.
     */
    private static int reconnectDelayMs = 2000;
    /**
     * At most one reconnect is pending at a time.
     */
    private static boolean reconnecting = false;

    private static WebSocket webSocket;
    private static OkHttpClient client;

    public static boolean isConnected() {
        // True as soon as connect creates the socket, before onOpen, unlike the isConnected field,
        // which is set only on open.
        return webSocket != null;
    }


    private static LiteWebSocketManager.Listener listener;
    private static Context appContext;

    /**
     * Set in onOpen and cleared by close, failure or disconnect; connect checks it to skip.
     */
    private static boolean isConnected = false;

    private static int earlyPulseCount = 0;

    private static LiteUser currentUser;
    private static String currentChatId;
    /**
     * Only disconnect clears it; connect sets it again after calling disconnect itself.
     */
    private static boolean shouldReconnect = true;

    /**
     * Each kind of task has its own handler, so removeCallbacksAndMessages(null) on one cancels
     * only that kind.
     */
    private static Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private static Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private static Handler earlyPulseHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onMessageReceived(String message);
        void onGuestJoined();
        void onError(String error);
        void onDisconnected();
    }

    /**
     * Synchronized on the class, like disconnect and the check in onFailure.
     */
    public static synchronized void connect(String chatId, LiteUser user, LiteWebSocketManager.Listener listener, Context context) {

        // Skip reconnect if already connected
        if (LiteWebSocketManager.isConnected && webSocket != null) {
            Log.d(TAG, "Already connected \u2014 skipping reconnect.");
            return;
        }

        // This also cancels a pending reconnect and sets shouldReconnect false, which the next
        // line sets back.
        disconnect(); // Ensure any existing connection is closed
        shouldReconnect = true;

        // The application context is kept because it lives in a static field that later reconnects
        // reuse.
        appContext = context.getApplicationContext();
        LiteWebSocketManager.listener = listener;
        LiteWebSocketManager.currentChatId = chatId;
        LiteWebSocketManager.currentUser = user;

        // disconnect shut down the previous client's dispatcher, so a new client is needed.
        client = new OkHttpClient(); // Reinitialize client

        String wsUrl = LiteServerApi.SERVER.replaceFirst("^http", "ws") + "/lite-websocket?chatId=" + chatId;

        Request request = new Request.Builder()
                .url(wsUrl)
                .build();

        Log.d(TAG, "LiteWebSocketManager: Registering user with language: " + user.getUserLanguage());

        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket ws, Response response) {
                Log.d("LiteWebSocketManager", "WebSocket Connected");
                isConnected = true;
                // A new outage backs off from 2 s again.
                reconnectDelayMs = 2000;




                try {
                    // Register user with correct language and userId
                    JSONObject registerMsg = new JSONObject();
                    registerMsg.put("type", "register-user");
                    registerMsg.put("chatId", currentChatId);
                    registerMsg.put("language", user.getUserLanguage());
                    registerMsg.put("userId", user.getUserId());
                    ws.send(registerMsg.toString());

                    // Fetch initial messages
                    JSONObject initMsg = new JSONObject();
                    initMsg.put("type", "get-initial-messages");
                    initMsg.put("chatId", currentChatId);
                    ws.send(initMsg.toString());
                    Log.d("LiteWebSocketManager", "Sent register and init messages");

                } catch (JSONException e) {
                    Log.e("LiteWebSocketManager", "Failed to build register/init message", e);
                }

                // Separate try blocks, so a failure building one message does not stop the other.
                try {
                    JSONObject reconnectMsg = new JSONObject();
                    reconnectMsg.put("type", "user-reconnected");
                    reconnectMsg.put("chatId", currentChatId);
                    reconnectMsg.put("userId", currentUser.getUserId());
                    ws.send(reconnectMsg.toString());
                    Log.d("LiteWebSocketManager", "Sent user-reconnected");
                } catch (JSONException e) {
                    Log.e("LiteWebSocketManager", "Failed to build user-reconnected message", e);
                }

                // Called on an OkHttp thread, but both timers post to the main looper.
                startHeartbeat();
                startEarlyPulse();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d("LiteWebSocketManager", "Received WebSocket message: " + text);
                // Runs on an OkHttp thread, so the listener must switch threads for UI work.
                if (LiteWebSocketManager.listener != null) {
                    LiteWebSocketManager.listener.onMessageReceived(text);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                isConnected = false;
                Log.d("LiteWebSocketManager", "WebSocket Closing: " + reason);
                // The listener can be told twice per shutdown, here and again in onClosed.
                if (LiteWebSocketManager.listener != null) LiteWebSocketManager.listener.onDisconnected();
                stopHeartbeat();
                stopEarlyPulse();
                ws.close(1000, null); // answers the server's close, so that onClosed follows
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                isConnected = false;
                Log.d("LiteWebSocketManager", "WebSocket Closed: " + reason);
                if (LiteWebSocketManager.listener != null) LiteWebSocketManager.listener.onDisconnected();
                stopHeartbeat();
                stopEarlyPulse();

                // A reconnect waits for the full close, not for onClosing.
                if (shouldReconnect) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // A socket that disconnect or a later connect let go is ignored. The lock waits
                // for a connect under way, since this can run before connect has set webSocket.
                synchronized (LiteWebSocketManager.class) {
                    if (ws != webSocket) return;
                }
                isConnected = false;
                Log.e("LiteWebSocketManager", "WebSocket Failure: " + t.getMessage());
                // A failure reports onError only, never onDisconnected.
                if (LiteWebSocketManager.listener != null) LiteWebSocketManager.listener.onError(t.getMessage());

                if (shouldReconnect) {
                    scheduleReconnect();
                }

                stopHeartbeat();
                stopEarlyPulse();
            }
        });
    }

    private static void startHeartbeat() {
        heartbeatHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once disconnect sets webSocket to null, the chain ends without reposting.
                if (webSocket != null) {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("type", "heartbeat");
                        message.put("chatId", currentChatId);
                        webSocket.send(message.toString());
                        Log.d("LiteWebSocketManager", "Heartbeat sent");
                    } catch (JSONException e) {
                        Log.e("LiteWebSocketManager", "Failed to build heartbeat message", e);
                    }
                    // The runnable reposts itself, so stopHeartbeat has to remove only the single
                    // pending run.
                    heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                }
            }
        }, HEARTBEAT_INTERVAL_MS);
    }

    private static void stopHeartbeat() {
        heartbeatHandler.removeCallbacksAndMessages(null);
    }

    private static void startEarlyPulse() {
        // Reset on each open, so every connection gets a full burst of pulses.
        earlyPulseCount = 0;
        earlyPulseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webSocket != null && earlyPulseCount < EARLY_PULSE_COUNT_MAX) {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("type", "heartbeat");
                        message.put("chatId", currentChatId);
                        webSocket.send(message.toString());
                        Log.d("LiteWebSocketManager", "Early pulse heartbeat sent");
                    } catch (JSONException e) {
                        Log.e("LiteWebSocketManager", "Failed to build early pulse message", e);
                    }
                    earlyPulseCount++;
                    earlyPulseHandler.postDelayed(this, EARLY_PULSE_INTERVAL_MS);
                }
            }
        }, EARLY_PULSE_INTERVAL_MS);
    }

    private static void stopEarlyPulse() {
        earlyPulseHandler.removeCallbacksAndMessages(null);
    }

    private static void scheduleReconnect() {
        if (reconnecting) return;
        reconnecting = true;

        reconnectHandler.postDelayed(() -> {
            // Cleared before connect, so a failure of the new attempt can schedule the next one.
            reconnecting = false;
            Log.d(TAG, "Reconnecting...");
            connect(currentChatId, currentUser, listener, appContext);
            // Example: a first reconnect posted at 2000 ms sets the delay to 4000 ms once it
            // fires.
            reconnectDelayMs = Math.min(reconnectDelayMs * 2, MAX_RECONNECT_DELAY_MS);
        }, reconnectDelayMs);
    }

    public static void send(String message) {
        // Sends whenever a socket object exists, even before onOpen; otherwise the message is
        // dropped with a log.
        if (webSocket != null) {
            webSocket.send(message);
        } else {
            Log.e("LiteWebSocketManager", "Cannot send message: WebSocket is null");
        }
    }

    public static synchronized void disconnect() {
        // Set first, so the close and failure callbacks of this socket do not schedule a
        // reconnect.
        shouldReconnect = false;
        reconnectHandler.removeCallbacksAndMessages(null); // a reconnect still pending is dropped too
        reconnecting = false;
        isConnected = false; // the cancelled socket's own failure no longer clears it
        stopHeartbeat();
        stopEarlyPulse();

        if (webSocket != null) {
            // cancel can fire onFailure later; webSocket is null by then, so the identity check
            // there ignores it.
            webSocket.cancel();
            webSocket = null;
        }
        if (client != null) {
            // The old client's dispatcher threads are stopped, and connect builds a new client.
            client.dispatcher().executorService().shutdown();
            client = null;
        }
    }

}
