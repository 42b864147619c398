/*
 * Drives the chat screen under Robolectric against the server that StandIn runs. Each test opens
 * home as the launcher does, has a Guest socket join and post a message before ChatActivity opens,
 * and then checks labels, bubbles, sending, speech or ending the chat. The default locale is set
 * to Spanish first, so the user and the labels come out in Spanish. StandIn.waitFor runs the main
 * looper until a condition holds, which is how socket replies reach the screen. The After method
 * closes both the app's socket and the guest's socket, so that no socket carries over into the
 * next test.
 */
package com.renmero.lite;

import static com.renmero.lite.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renmero.lite.user.LiteUser;
import com.renmero.lite.websocket.LiteWebSocketManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** A Spanish-speaking user and an English-speaking guest, in a chat opened as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private ActivityController<ChatActivity> controller;
    private ChatActivity chat;
    /**
     * The joined guest; its id is known only after the server's reply with guestId, which Guest's
     * constructor waits for.
     */
    private Guest guest;
    private LiteUser user;

    /**
     * Runs once per class; StandIn.start returns early when the server is already up, so every
     * test class may call it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void openChat() throws Exception {
        // Set before openHome, since the splash creates the user in the device language, which the
        // SplashTest cases show.
        Locale.setDefault(new Locale("es"));
        ActivityController<HomeActivity> home = openHome();
        user = storedUser();
        guest = new Guest(chatId(home.get()));
        guest.say(user.getUserId(), "Hello friend"); // before the chat screen opens
        // openChat pauses home, builds ChatActivity from the intent that home started, and waits
        // for the chat's own register-user frame.
        controller = StandIn.openChat(home, guest);
        chat = controller.get();
    }

    @After
    public void close() {
        // The manager's state is static, so it is closed here explicitly; the activity is never
        // destroyed in this test.
        LiteWebSocketManager.disconnect();
        // 1000 is the WebSocket normal-closure code.
        guest.ws.close(1000, null);
    }

    private RecyclerView list() {
        return chat.findViewById(R.id.recyclerView_chat);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers first
     * wait for the item count.
     */
    private String shown(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Fills the message box and then taps send, the same order a user would follow.
     */
    private void type(String text) {
        ((EditText) chat.findViewById(R.id.editText_message)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
    }

    /**
     * Makes the shadow engine report Spanish as available, with two Spanish voices, then fires the
     * init listener with SUCCESS so the activity picks its language and voice; the caller checks
     * that the first added voice is the one chosen.
     */
    private ShadowTextToSpeech speechEngineReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        ShadowTextToSpeech.addVoice(new Voice("es-es-x-eea-local", new Locale("es"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        ShadowTextToSpeech.addVoice(new Voice("es-us-x-esc-local", new Locale("es"), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void showsItsViewsInTheUsersLanguageAndEachMessageOnce() {
        assertEquals("Escribe un mensaje", ((EditText) chat.findViewById(R.id.editText_message)).getHint().toString());
        assertEquals("Terminar chat", ((Button) chat.findViewById(R.id.button_end_chat)).getText().toString());

        // The guest's earlier message came with get-initial-messages, translated, in the other bubble.
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        // View type 1 is the bubble for the guest's messages; the user's own messages use 0, as
        // the send below checks.
        assertEquals(1, list().getAdapter().getItemViewType(0));
        assertEquals("Hola amigo", shown(0, R.id.textMessage));
        // Confidence is shown as a number with a percent sign; the values come from the server's
        // reply.
        assertEquals("100%", shown(0, R.id.textConfidence));

        type("gracias mi amigo");
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals(0, list().getAdapter().getItemViewType(1));
        assertEquals("gracias mi amigo", shown(1, R.id.textMessage));
        assertEquals("66%", shown(1, R.id.textConfidence));
        // Matched by pattern, since the clock time differs from run to run.
        assertTrue(shown(1, R.id.textTimestamp).matches("\\d\\d:\\d\\d"));

        // Pause and resume reconnect; the messages sent again on get-initial-messages show once.
        String registered = "register-user\",\"chatId\":\"" + guest.chatId;
        // Pause drops the socket at once; resume opens a new one, which registers again and is
        // sent the earlier messages again.
        controller.pause();
        assertFalse(LiteWebSocketManager.isConnected());
        controller.resume();
        waitFor(() -> count(registered) == 3); // home, chat, chat again
        // A new message after the reconnect must make exactly three items, which proves that the
        // two messages sent again were not added a second time.
        guest.say(user.getUserId(), "Goodbye");
        waitFor(() -> list().getAdapter().getItemCount() == 3);
        assertEquals("Adiós", shown(2, R.id.textMessage));
    }

    @Test
    public void sendSendsTheTypedTextAndBlankNothing() {
        // Whitespace alone sends nothing, so the counts below find a single chat-message from the
        // user.
        type("   ");
        type("gracias");
        // The box is cleared after a send.
        assertEquals("", ((EditText) chat.findViewById(R.id.editText_message)).getText().toString());
        // Waiting for the guest to receive the translation ensures the user's frame reached the
        // server before the frames are counted.
        waitFor(() -> guest.received.stream().anyMatch(m -> m.contains("\"translatedMessage\":\"thanks\"")));
        assertEquals(1, count("\"type\":\"chat-message\",\"chatId\":\"" + guest.chatId + "\",\"senderId\":\""
                + user.getUserId() + "\",\"receiverId\":\"" + guest.id + "\",\"content\":\"gracias\""));
        // Counting every frame that carries the user's senderId would catch a send from the blank
        // text.
        assertEquals(1, count("\"senderId\":\"" + user.getUserId()));
    }

    @Test
    public void speechSpeaksTheGuestsMessagesInTheUsersVoiceWhenOn() {
        // Speech starts off, so the guest's next message is shown but not spoken.
        ShadowTextToSpeech tts = speechEngineReady();
        assertEquals("es", tts.getCurrentLanguage().getLanguage());
        assertEquals("es-es-x-eea-local", tts.getCurrentVoice().getName());
        ImageButton toggle = chat.findViewById(R.id.button_tts_toggle);
        assertEquals(R.drawable.ic_volume_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        guest.say(user.getUserId(), "water");
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertNull(tts.getLastSpokenText());

        // Once speech is on, the user's own message is not spoken but the guest's is, in its
        // Spanish translation, so the spoken list holds only that one.
        toggle.performClick();
        assertEquals(R.drawable.ic_volume_on1, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        type("casa");
        guest.say(user.getUserId(), "Good dog");
        waitFor(() -> list().getAdapter().getItemCount() == 4);
        assertEquals(java.util.List.of("Bueno perro"), tts.getSpokenTextList());

        // Turned off again, speech ignores a further guest message, and the spoken list stays at
        // one.
        toggle.performClick();
        assertEquals(R.drawable.ic_volume_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        guest.say(user.getUserId(), "cat");
        waitFor(() -> list().getAdapter().getItemCount() == 5);
        assertEquals(1, tts.getSpokenTextList().size());
    }

    @Test
    public void tappingAMessageShowsTheOtherTextAndSpeaksWhenOn() {
        ShadowTextToSpeech tts = speechEngineReady();
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        // Tapping a bubble shows the untranslated original in a centred toast, and speaks the
        // shown translation only while speech is on.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Hello friend", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertNull(tts.getLastSpokenText());

        chat.findViewById(R.id.button_tts_toggle).performClick();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Hola amigo", tts.getLastSpokenText());
    }

    @Test
    public void endChatAsksThenDisconnectsAndStartsAfresh() {
        // The No answer closes the dialog, starts nothing and keeps the socket connected.
        chat.findViewById(R.id.button_end_chat).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertNull(shadowOf(chat).peekNextStartedActivity());
        assertTrue(LiteWebSocketManager.isConnected());

        chat.findViewById(R.id.button_end_chat).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Terminar chat", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Sí", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("¿Quieres terminar este chat?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The Yes answer disconnects and starts SplashActivity with CLEAR_TOP and NEW_TASK, so the
        // app begins again from the splash.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(LiteWebSocketManager.isConnected());
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }
}
