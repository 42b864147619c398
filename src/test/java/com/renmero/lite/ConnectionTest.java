package com.renmero.lite;

import static android.os.Looper.getMainLooper;
import static com.renmero.lite.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;

import com.renmero.lite.websocket.LiteWebSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chat screen's connection, opened as the home screen opens it, with the main looper's clock run by hand. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Guest guest;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void openChat() throws Exception {
        ActivityController<HomeActivity> home = openHome();
        guest = new Guest(chatId(home.get()));
        StandIn.openChat(home, guest);
    }

    @After
    public void close() {
        refuseSockets = false;
        LiteWebSocketManager.disconnect();
        guest.ws.close(1000, null);
    }

    /** How long until the last task on the main looper is due. */
    private static long lastTaskIn() {
        return shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    /** Whether the last task on the main looper is due in the given time (less the frames the looper ran since). */
    private static boolean lastTaskIn(long ms) {
        return lastTaskIn() <= ms && lastTaskIn() > ms - 50;
    }

    /** Runs the reconnect that is due; the server answers it once that is done, as the clock stands still then. */
    private static void runReconnect() {
        hold = new CountDownLatch(1);
        idleFor(lastTaskIn());
        hold.countDown();
        hold = null;
    }

    private static int beats() {
        return count("\"type\":\"heartbeat\"");
    }

    /** Gives a frame that was sent time to reach the server. */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        waitFor(() -> true);
    }

    @Test
    public void heartbeatsGoFiveTimesTwoSecondsApartThenEveryThirtySeconds() throws Exception {
        waitFor(() -> lastTaskIn(30_000));
        long sinceOpen = 30_000 - lastTaskIn();
        int before = beats();
        for (int i = 1; i <= 5; i++) {
            idleFor(i == 1 ? 1999 - sinceOpen : 1999);
            settle();
            assertEquals(before + i - 1, beats());
            idleFor(1);
            int expected = before + i;
            waitFor(() -> beats() == expected);
        }
        idleFor(19_999);
        settle();
        assertEquals(before + 5, beats());
        idleFor(1);
        waitFor(() -> beats() == before + 6);
        idleFor(30_000);
        waitFor(() -> beats() == before + 7);
    }

    @Test
    public void reconnectsWhenTheServerClosesOrDropsButNotAfterDisconnect() throws Exception {
        String registered = "register-user\",\"chatId\":\"" + guest.chatId; // by home, then by chat
        waitFor(() -> count(registered) == 2);
        sockets.get(sockets.size() - 1).close(1001, "going away"); // the chat screen's socket
        waitFor(() -> lastTaskIn(2000));
        runReconnect();
        waitFor(() -> count(registered) == 3);

        refuseSockets = true; // the server drops the socket and, for a while, refuses new ones
        restart(false);
        for (long delay : new long[]{2000, 4000, 8000, 16_000, 16_000}) {
            waitFor(() -> lastTaskIn(delay));
            int attempts = count("/lite-websocket");
            runReconnect();
            waitFor(() -> count("/lite-websocket") == attempts + 1);
        }
        waitFor(() -> lastTaskIn(16_000)); // the last attempt was refused
        refuseSockets = false;
        runReconnect();
        waitFor(() -> count(registered) == 4);

        restart(false); // dropped again, and the app disconnects before it would reconnect
        waitFor(() -> lastTaskIn(2000));
        LiteWebSocketManager.disconnect();
        int attempts = count("/lite-websocket");
        idleFor(60_000);
        settle();
        assertEquals(attempts, count("/lite-websocket"));
    }
}
