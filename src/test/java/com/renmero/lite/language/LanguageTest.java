/*
 * Checks label lookup in LabelManager after loading labels from the application, including the
 * effect of setLanguage on the one-argument get. It also checks language lookup by code in the
 * LanguageManager singleton after init.
 */
package com.renmero.lite.language;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void labelsFallBackFromTheLanguageToEnglishToTheKey() {
        LabelManager.loadLabels(RuntimeEnvironment.getApplication());
        assertEquals("Escanea para unirte", LabelManager.get("scanToJoin", "es"));
        // The unknown language xx falls back to the English label, and the unknown key below comes
        // back as the key itself.
        assertEquals("Scan to join", LabelManager.get("scanToJoin", "xx"));
        assertEquals("noSuchKey", LabelManager.get("noSuchKey", "es"));
        LabelManager.setLanguage("es");
        LabelManager.setLanguage(" "); // ignored
        // The Spanish answer proves that the blank code left es in place.
        assertEquals("Sí", LabelManager.get("yes"));
        LabelManager.setLanguage("en");
    }

    @Test
    public void languagesMatchCodesCaseInsensitively() {
        LanguageManager languages = LanguageManager.getInstance();
        languages.init(RuntimeEnvironment.getApplication());
        assertEquals("es", languages.getLanguage("ES").getCode());
        assertNull(languages.getLanguage("xx"));
        assertNull(languages.getLanguage(null));
    }
}
