package com.renmero.lite;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.renmero.lite.user.LitePrefsManager;
import com.renmero.lite.user.LiteUser;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ChatServer;

/**
 * Test helper: runs the stand-in chat server of stubs/ on one port for the whole run (the app reads
 * the lite.server setting once), records what reaches it, and does the host's part (Robolectric's
 * main looper, starting the activity that the app asks for).
 */
final class StandIn {
    /** Every request path and every socket frame that reached the server, in order. */
    static final List<String> seen = new CopyOnWriteArrayList<>();
    /** The server's side of each socket the app opened. */
    static final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    /** While true the server refuses socket upgrades. */
    static volatile boolean refuseSockets;
    /** While set, requests wait for it. */
    static volatile CountDownLatch hold;

    private static Dispatcher chat = new ChatServer();
    private static MockWebServer server;
    private static int port;
    private static final OkHttpClient client = new OkHttpClient();

    private StandIn() {}

    static synchronized void start() throws IOException {
        if (server != null) return;
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                seen.add(request.getPath());
                CountDownLatch wait = hold;
                if (wait != null) wait.await();
                if (refuseSockets && request.getPath().startsWith("/lite-websocket")) {
                    return new MockResponse().setResponseCode(503);
                }
                MockResponse response = chat.dispatch(request);
                WebSocketListener inner = response.getWebSocketListener();
                return inner == null ? response : response.withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response r) { sockets.add(ws); inner.onOpen(ws, r); }
                    @Override public void onMessage(WebSocket ws, String text) { seen.add(text); inner.onMessage(ws, text); }
                    @Override public void onClosing(WebSocket ws, int code, String why) { inner.onClosing(ws, code, why); }
                    @Override public void onFailure(WebSocket ws, Throwable t, Response r) { inner.onFailure(ws, t, r); }
                });
            }
        });
        if (port == 0) { // a fixed port from the start, so that a restart may take it again
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        server.start(port);
        System.setProperty("lite.server", origin());
    }

    /** Stops the server, which drops the sockets still open. */
    static synchronized void stop() throws IOException {
        sockets.clear();
        server.shutdown();
        server = null;
    }

    /** Starts again on the same port; with forget, as a new server that knows no user or chat. */
    static void restart(boolean forget) throws IOException {
        stop();
        if (forget) chat = new ChatServer();
        start();
    }

    static String origin() {
        return "http://" + server.getHostName() + ":" + port;
    }

    static int count(String part) {
        return (int) seen.stream().filter(s -> s.contains(part)).count();
    }

    /** Runs the main looper, without moving its clock, until done or 10 s have passed. */
    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static LiteUser storedUser() {
        return new LitePrefsManager(RuntimeEnvironment.getApplication()).getUser();
    }

    /** Starts SplashActivity as the launcher does and returns what it starts, once the splash delay is over. */
    static Intent runSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> !shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero());
        idleFor(500);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The launcher's start up to the home screen with its first chat and socket ready. */
    static ActivityController<HomeActivity> openHome() {
        int registered = count("register-user");
        Intent start = runSplash();
        hold = new CountDownLatch(1); // the chat starts once the screen is up, as the clock stands still then
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, start).setup();
        hold.countDown();
        hold = null;
        waitFor(() -> count("register-user") > registered);
        return home;
    }

    /** The text of the QR code that the home screen shows, or null when it shows none. */
    static String qrText(HomeActivity home) {
        Drawable shown = ((ImageView) home.findViewById(R.id.image_qr_code)).getDrawable();
        if (shown == null) return null;
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (ReaderException e) {
            throw new AssertionError("the QR code does not read", e);
        }
    }

    static String chatId(HomeActivity home) {
        return qrText(home).replace("https://talkly.example/lite_guest?chatId=", "");
    }

    /** A guest joins the home screen's chat; the host then moves from HomeActivity to the ChatActivity it starts. */
    static ActivityController<ChatActivity> openChat(ActivityController<HomeActivity> home, Guest guest) {
        waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        int registered = count("register-user");
        home.pause();
        hold = new CountDownLatch(1); // the socket opens once the screen is up, as the clock stands still then
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        home.stop().destroy();
        hold.countDown();
        hold = null;
        waitFor(() -> count("register-user") > registered);
        return chat;
    }

    /** The guest's side of a chat: a second socket on it that joins with register-guest. */
    static final class Guest extends WebSocketListener {
        final List<String> received = new CopyOnWriteArrayList<>();
        final String chatId;
        volatile String id;
        final WebSocket ws;

        Guest(String chatId) {
            this.chatId = chatId;
            ws = client.newWebSocket(new Request.Builder().url(origin() + "/lite-websocket?chatId=" + chatId).build(), this);
            waitFor(() -> id != null);
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            ws.send("{\"type\":\"register-guest\",\"chatId\":\"" + chatId + "\"}");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            received.add(text);
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            if (json.has("guestId")) id = json.get("guestId").getAsString();
        }

        void say(String userId, String text) {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "chat-message");
            msg.addProperty("chatId", chatId);
            msg.addProperty("senderId", id);
            msg.addProperty("receiverId", userId);
            msg.addProperty("content", text);
            ws.send(msg.toString());
        }
    }
}
