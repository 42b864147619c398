/*
 * Checks the splash screen against the server that StandIn runs. A first start creates the user,
 * loads labels and languages, and opens home 500 ms later, while a later start sends the stored
 * cookie and gets the same user back. With the server stopped, the splash shows a toast and
 * closes, and an unsupported user language falls back first to the device language and then to
 * English.
 */
package com.renmero.lite;

import static android.os.Looper.getMainLooper;
import static com.renmero.lite.StandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renmero.lite.language.LabelManager;
import com.renmero.lite.language.LanguageManager;
import com.renmero.lite.user.LiteUser;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void startCreatesThenFetchesTheUserAndOpensHomeAfter500ms() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // A scheduled task appearing on the main looper means the splash has its answer and has
        // posted its delay.
        waitFor(() -> !shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero());
        LiteUser user = storedUser();
        assertEquals("en", user.getUserLanguage());
        assertEquals("Escanea para unirte", LabelManager.get("scanToJoin", "es"));
        assertEquals("Spanish", LanguageManager.getInstance().getLanguage("es").getEnglishName());
        // At 499 ms nothing has started; the next millisecond starts HomeActivity and finishes the
        // splash.
        idleFor(499);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idleFor(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The next start sends the stored cookie and gets the same user back.
        int created = count("cookieId=&");
        runSplash();
        assertEquals(created, count("cookieId=&"));
        assertEquals(user.getUserId(), storedUser().getUserId());
        assertEquals(user.getCookie(), storedUser().getCookie());
    }

    @Test
    public void withTheServerDownTheSplashSaysSoAndCloses() throws Exception {
        // With the server stopped, the user fetch fails; the finally block starts it again on the
        // same port for the other tests.
        StandIn.stop();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(splash::isFinishing);
            assertEquals("Failed to connect to server.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(splash).peekNextStartedActivity());
            // Nothing is stored after the failure.
            assertNull(storedUser());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void anUnsupportedLanguageFallsBackToTheDevicesThenEnglish() {
        Locale.setDefault(new Locale("xx")); // the server creates the user in "xx"
        runSplash();
        // xx is not an app language, and with the device in xx as well, the user lands on en.
        assertEquals("en", storedUser().getUserLanguage());

        Locale.setDefault(new Locale("es")); // the server still says "xx"
        runSplash();
        // With the device in es, es is used even though the server still holds xx.
        assertEquals("es", storedUser().getUserLanguage());
    }
}
