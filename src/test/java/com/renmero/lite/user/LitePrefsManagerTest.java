/*
 * Checks that LitePrefsManager updates only an existing user, and that it stores the user beyond
 * one instance: a second manager on the same context reads back the first one's changes, and clear
 * removes the user.
 */
package com.renmero.lite.user;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LitePrefsManagerTest {
    @Test
    public void keepsOneUserAndItsChanges() {
        LitePrefsManager prefs = new LitePrefsManager(RuntimeEnvironment.getApplication());
        // French differs from both es and en, so the fallback language is clearly the device's.
        Locale.setDefault(new Locale("fr"));
        prefs.updateUserLanguage("es");
        prefs.updateCookie("c0");
        assertNull(prefs.getUser()); // the updates create no user
        assertEquals("fr", prefs.getUserLanguage()); // no user: the device's language

        prefs.saveUser(new LiteUser("u1", "c1", "en"));
        prefs.updateUserLanguage("es");
        prefs.updateCookie("c2");
        LiteUser stored = new LitePrefsManager(RuntimeEnvironment.getApplication()).getUser();
        assertEquals("u1", stored.getUserId());
        // c2 replaced the c1 given at save, while the user id stayed.
        assertEquals("c2", stored.getCookie());
        assertEquals("es", prefs.getUserLanguage());

        prefs.clear();
        assertNull(prefs.getUser());
    }
}
