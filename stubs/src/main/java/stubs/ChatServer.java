/*
 * STAND-IN for the app's chat server, which is not part of this project and can't be had here.
 * A small server on okhttp3's MockWebServer that does what the app's calls need and keeps users,
 * chats and messages in memory:
 *   GET  /api/app/user?cookieId=&defaultLanguage=   the stored user, or a new one
 *   POST /api/app/start-chat?cookieId=&guestLanguage=  a new chat id as plain text
 *   POST /api/app/user/language?cookieId=&newLanguage=  changes the user's language
 *   /lite-websocket?chatId=  register-user, get-initial-messages, chat-message,
 *        user-language-selected, heartbeat, user-reconnected; and register-guest, which the guest's
 *        web page (not part of this project) would send: the guest is a second socket on the chat.
 * Translation is the word-table stand-in in Translator. Run: main [port] (0 or none for any).
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class ChatServer extends Dispatcher {

    /** A user or a guest: whoever writes in a chat, in its language. */
    private static final class Party {
        final String id;
        String language;
        WebSocket socket;

        Party(String id, String language) {
            this.id = id;
            this.language = language;
        }
    }

    private static final class Chat {
        final Party user;
        final String guestLanguage;
        final List<JsonObject> messages = new ArrayList<>();

        Chat(Party user, String guestLanguage) {
            this.user = user;
            this.guestLanguage = guestLanguage;
        }
    }

    private final Map<String, Party> usersByCookie = new HashMap<>();
    private final Map<String, Party> parties = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private final Map<WebSocket, Party> socketParties = new HashMap<>();

    /** Serves on the port given (0 or none for any), prints the server's origin and runs until stopped. */
    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new ChatServer());
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://" + server.getHostName() + ":" + server.getPort());
        Thread.currentThread().join();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/lite-websocket")) {
            return new MockResponse().withWebSocketUpgrade(new Socket(url.queryParameter("chatId")));
        }
        String cookie = url.queryParameter("cookieId");
        Party user = cookie == null ? null : usersByCookie.get(cookie);
        if (path.equals("/api/app/user") && request.getMethod().equals("GET")) {
            if (user == null) {
                cookie = UUID.randomUUID().toString();
                user = new Party("user-" + UUID.randomUUID(), url.queryParameter("defaultLanguage"));
                usersByCookie.put(cookie, user);
                parties.put(user.id, user);
            }
            JsonObject userJson = new JsonObject();
            userJson.addProperty("id", user.id);
            userJson.addProperty("nativeLanguage", user.language);
            JsonObject body = new JsonObject();
            body.add("user", userJson);
            body.addProperty("cookieId", cookie);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
        }
        if (!request.getMethod().equals("POST")) return new MockResponse().setResponseCode(404);
        if (path.equals("/api/app/start-chat")) {
            if (user == null) return new MockResponse().setResponseCode(401);
            String chatId = "chat-" + UUID.randomUUID();
            chats.put(chatId, new Chat(user, url.queryParameter("guestLanguage")));
            return new MockResponse().setHeader("Content-Type", "text/plain").setBody(chatId);
        }
        if (path.equals("/api/app/user/language")) {
            if (user == null) return new MockResponse().setResponseCode(401);
            user.language = url.queryParameter("newLanguage");
            return new MockResponse().setBody("{}");
        }
        return new MockResponse().setResponseCode(404);
    }

    private synchronized void onSocketMessage(WebSocket ws, String chatId, JsonObject msg) {
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        if (msg.has("chatId")) chatId = msg.get("chatId").getAsString();
        Chat chat = chats.get(chatId);
        Party self = socketParties.get(ws);
        switch (type) {
            case "register-user":
                if (chat == null) return;
                if (msg.has("language")) chat.user.language = msg.get("language").getAsString();
                bind(ws, chat.user);
                break;
            case "register-guest":
                if (chat == null) return;
                Party guest = new Party("guest-" + UUID.randomUUID(), chat.guestLanguage);
                parties.put(guest.id, guest);
                bind(ws, guest);
                JsonObject registered = new JsonObject();
                registered.addProperty("type", "guest-registered");
                registered.addProperty("guestId", guest.id);
                ws.send(registered.toString());
                JsonObject open = new JsonObject();
                open.addProperty("type", "open-user-chat");
                open.addProperty("chatId", chatId);
                open.addProperty("guestId", guest.id);
                if (chat.user.socket != null) chat.user.socket.send(open.toString());
                break;
            case "get-initial-messages":
                if (chat == null) return;
                for (JsonObject stored : chat.messages) ws.send(event(stored));
                break;
            case "chat-message":
                Party sender = parties.get(msg.get("senderId").getAsString());
                Party receiver = parties.get(msg.get("receiverId").getAsString());
                if (chat == null || sender == null || receiver == null) return;
                String content = msg.get("content").getAsString();
                Translator.Result translated = Translator.translate(content, sender.language, receiver.language);
                JsonObject stored = new JsonObject();
                stored.addProperty("messageId", "msg-" + UUID.randomUUID());
                stored.addProperty("senderId", sender.id);
                stored.addProperty("receiverId", receiver.id);
                stored.addProperty("originalMessage", content);
                stored.addProperty("translatedMessage", translated.text);
                stored.addProperty("timestamp", Instant.now().toString());
                stored.addProperty("confidence", translated.confidence);
                chat.messages.add(stored);
                for (Party side : new Party[]{sender, receiver}) {
                    if (side.socket != null) side.socket.send(event(stored));
                }
                break;
            case "user-language-selected":
                if (self != null && msg.has("language")) self.language = msg.get("language").getAsString();
                break;
            default: // heartbeat, user-reconnected: nothing to answer
        }
    }

    private void bind(WebSocket ws, Party party) {
        party.socket = ws;
        socketParties.put(ws, party);
    }

    private synchronized void onSocketGone(WebSocket ws) {
        Party party = socketParties.remove(ws);
        if (party != null && party.socket == ws) party.socket = null;
    }

    private static String event(JsonObject message) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "message");
        event.add("message", message);
        return event.toString();
    }

    /** The server's side of one socket, opened on /lite-websocket?chatId=. */
    private final class Socket extends WebSocketListener {
        private final String chatId;

        Socket(String chatId) {
            this.chatId = chatId;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            onSocketMessage(ws, chatId, JsonParser.parseString(text).getAsJsonObject());
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            onSocketGone(ws);
            ws.close(code, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            onSocketGone(ws);
        }
    }
}
