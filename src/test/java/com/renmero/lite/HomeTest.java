/*
 * Exercises the home screen against the server that StandIn runs. Each test opens home through the
 * splash, reads the chat id back out of the shown QR code, and checks the raw frames recorded in
 * StandIn.seen. The tests cover the code's ten-minute countdown and expiry, manual refresh, a
 * guest joining and the hand-off to ChatActivity, pause and resume, one socket replacing another,
 * the language picker, and requests the server refuses. idleFor moves main-looper time by hand,
 * while waitFor only runs the looper until replies from the server thread have landed;
 * StandIn.hold keeps server answers back so that the state between a request and its answer can be
 * seen.
 */
package com.renmero.lite;

import static com.renmero.lite.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import androidx.appcompat.app.AlertDialog;

import com.renmero.lite.user.LiteUser;
import com.renmero.lite.websocket.LiteWebSocketManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * The manager's state is static, so each test's socket is closed here before the next test
     * opens home.
     */
    @After
    public void disconnect() {
        LiteWebSocketManager.disconnect();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Tapping the code either copies the chat address or says there is none; either way, the toast
     * text is returned.
     */
    private static String tapCode(HomeActivity home) {
        home.findViewById(R.id.image_qr_code).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String clipboard(HomeActivity home) {
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aChatStartsShowsItsCodeAndExpiresAfterTenMinutes() throws Exception {
        HomeActivity home = openHome().get();
        String chatId = chatId(home);
        LiteUser user = storedUser();
        // The exact register-user frame, field order included, because seen holds the raw text.
        assertTrue(seen.contains("{\"type\":\"register-user\",\"chatId\":\"" + chatId
                + "\",\"language\":\"en\",\"userId\":\"" + user.getUserId() + "\"}"));
        // After registering, the app also sends user-reconnected and asks once for
        // get-initial-messages.
        waitFor(() -> count("user-reconnected\",\"chatId\":\"" + chatId) == 1);
        assertEquals(1, count("get-initial-messages\",\"chatId\":\"" + chatId));
        assertEquals("From English (English)", text(home, R.id.button_user_language));
        assertEquals("Scan to join", text(home, R.id.label_scan_to_join_user));
        // The refresh button counts down from 10:00 as minutes and seconds, so one idle second
        // later it reads 09:59.
        assertEquals("\u27f3 10:00", text(home, R.id.button_qr_refresh_timer));
        idleFor(1000);
        assertEquals("\u27f3 09:59", text(home, R.id.button_qr_refresh_timer));

        // Holding the server keeps the next chat's request unanswered, so the expired state stays
        // visible: at 1000 + 599 000 = 600 000 ms the button says it has expired, the code dims to
        // 0.35 alpha, and a tap finds no address.
        hold = new CountDownLatch(1);
        idleFor(599_000);
        assertEquals("Expired \ud83d\udd01", text(home, R.id.button_qr_refresh_timer));
        ImageView code = home.findViewById(R.id.image_qr_code);
        assertEquals(0.35f, code.getAlpha(), 0.001);
        assertEquals("No chat address yet.", tapCode(home));

        // Once released, the new chat arrives: the code is back at full alpha, the chat id has
        // changed, and the copied address matches the new QR text.
        hold.countDown();
        hold = null;
        waitFor(() -> code.getAlpha() == 1.0f);
        assertNotEquals(chatId, chatId(home));
        assertEquals("Chat address copied", tapCode(home));
        assertEquals("https://talkly.example/lite_guest?chatId=" + chatId(home), clipboard(home));
    }

    @Test
    public void refreshStartsANewChatThatAGuestCanJoin() throws Exception {
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        String first = chatId(home);
        // Five seconds in, the countdown reads 09:55; tapping refresh starts a new chat and resets
        // it to 10:00.
        idleFor(5000);
        assertEquals("\u27f3 09:55", text(home, R.id.button_qr_refresh_timer));
        home.findViewById(R.id.button_qr_refresh_timer).performClick();
        waitFor(() -> !first.equals(chatId(home)));
        waitFor(() -> text(home, R.id.button_qr_refresh_timer).equals("\u27f3 10:00"));

        // A guest joining makes home start ChatActivity, with chatId, guestId and the user as a
        // Serializable extra, and finish itself.
        Guest guest = new Guest(chatId(home));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chatId(home), chat.getStringExtra("chatId"));
        assertEquals(guest.id, chat.getStringExtra("guestId"));
        assertEquals(storedUser().getUserId(), ((LiteUser) chat.getSerializableExtra("currentUser")).getUserId());
        assertTrue(home.isFinishing());
        // The After method closes only the app's socket, so this guest's socket is closed here.
        guest.ws.close(1000, null);
    }

    @Test
    public void pauseAndResumeReconnectAndSayUserReconnected() throws Exception {
        ActivityController<HomeActivity> home = openHome();
        String first = chatId(home.get());
        // A shared suffix, so the counts below match only frames for this chat.
        String chat = "\",\"chatId\":\"" + first;
        waitFor(() -> count("user-reconnected" + chat) == 1);
        // Pause drops the socket; resuming after 300 s, still inside the code's ten minutes,
        // registers and sends user-reconnected again.
        home.pause();
        assertFalse(LiteWebSocketManager.isConnected());
        idleFor(300_000); // the user comes back before the code's ten minutes are over
        home.resume();
        waitFor(() -> count("register-user" + chat) == 2 && count("user-reconnected" + chat) == 2);
        // One more second of looper time brings a third user-reconnected, so the resume also
        // schedules one that this delay sends.
        idleFor(1000);
        waitFor(() -> count("user-reconnected" + chat) == 3);

        // 300 000 + 1000 + 299 000 ms makes the full 600 000 ms countdown.
        idleFor(299_000); // the ten minutes are over: a new chat replaces the expired code
        waitFor(() -> home.get().findViewById(R.id.image_qr_code).getAlpha() == 1.0f && !first.equals(chatId(home.get())));
    }

    @Test
    public void aSecondConnectDropsTheFirstSocketWithoutAnErrorOrAReconnect() throws Exception {
        // The latch keeps the first socket's upgrade unanswered while a second connect replaces
        // it; once it is released, the first socket must cause no onError, and no reconnect, which
        // would show as a second upgrade for the second chat.
        List<String> errors = new CopyOnWriteArrayList<>();
        LiteWebSocketManager.Listener listener = new LiteWebSocketManager.Listener() {
            @Override public void onMessageReceived(String message) {}
            @Override public void onGuestJoined() {}
            @Override public void onError(String error) { errors.add(error); }
            @Override public void onDisconnected() {}
        };
        LiteUser user = new LiteUser("user-1", "cookie-1", "en");
        CountDownLatch first = hold = new CountDownLatch(1); // the first socket is not open yet
        LiteWebSocketManager.connect("first-chat", user, listener, RuntimeEnvironment.getApplication());
        waitFor(() -> count("/lite-websocket?chatId=first-chat") == 1);
        hold = null;
        LiteWebSocketManager.connect("second-chat", user, listener, RuntimeEnvironment.getApplication());
        waitFor(() -> count("register-user\",\"chatId\":\"second-chat") == 1);
        first.countDown();
        // The sleep lets the released upgrade finish on the server thread; 2000 ms of looper time
        // covers the 2 s first reconnect delay that ConnectionTest shows.
        Thread.sleep(200);
        idleFor(2000);
        assertEquals(List.of(), errors);
        assertEquals(1, count("/lite-websocket?chatId=second-chat"));
    }

    @Test
    public void theLanguagePickerSwitchesLabelsTellsTheServerAndTheChat() throws Exception {
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        String selected = "{\"type\":\"user-language-selected\",\"language\":\"es\"}";
        int selections = count(selected);
        home.findViewById(R.id.button_user_language).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker lists only languages marked as menu languages; each item shows the native
        // name with the English name in brackets.
        ListAdapter items = picker.getListView().getAdapter();
        assertEquals(2, items.getCount()); // French is no menu language
        assertEquals("Español (Spanish)", items.getItem(1).toString());
        // Picking item 1 relabels home at once, stores es in the user, and sends
        // user-language-selected.
        picker.getListView().performItemClick(null, 1, 1);

        assertEquals("De Español (Spanish)", text(home, R.id.button_user_language));
        assertEquals("Escanea para unirte", text(home, R.id.label_scan_to_join_user));
        waitFor(() -> "es".equals(storedUser().getUserLanguage()));
        waitFor(() -> count(selected) == selections + 1);

        // The chat that a guest opens now runs in the new language.
        new Guest(chatId(home));
        // The ChatActivity intent that the next guest's join starts carries the user with es.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        LiteUser user = (LiteUser) shadowOf(home).getNextStartedActivity().getSerializableExtra("currentUser");
        assertEquals("es", user.getUserLanguage());
    }

    @Test
    public void whatTheServerRefusesLeavesTheScreenAndTheStoredUserAsTheyWere() throws Exception {
        HomeActivity home = openHome().get();
        String url = qrText(home);
        restart(true); // a server that has forgotten the user's cookie

        // A refused start-chat leaves the old QR code and its copied address in place.
        int starts = count("/start-chat");
        home.findViewById(R.id.button_qr_refresh_timer).performClick();
        waitFor(() -> count("/start-chat") > starts);
        // The sleep and one looper pass let the refused answer arrive before the code is compared.
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(url, qrText(home));
        assertEquals("Chat address copied", tapCode(home));
        assertEquals(url, clipboard(home));

        // A refused language change leaves the stored user at en.
        int changes = count("/user/language");
        home.findViewById(R.id.button_user_language).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> count("/user/language") > changes);
        Thread.sleep(200);
        assertEquals("en", storedUser().getUserLanguage());
    }
}
