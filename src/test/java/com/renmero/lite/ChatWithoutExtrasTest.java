/*
 * Checks that ChatActivity finishes during create when its intent has no extras at all, and also
 * when it has chatId and guestId but no currentUser.
 */
package com.renmero.lite;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatWithoutExtrasTest {
    @Test
    public void theChatScreenClosesWithoutItsChatGuestOrUser() {
        // Only the user extra is missing here.
        Intent noUser = new Intent().putExtra("chatId", "c").putExtra("guestId", "g");
        assertTrue(Robolectric.buildActivity(ChatActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ChatActivity.class, noUser).create().get().isFinishing());
    }
}
