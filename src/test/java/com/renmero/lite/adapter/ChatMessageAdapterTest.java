/*
 * Binds one ChatMessage at a time through ChatMessageAdapter and checks the item's bubble
 * drawable, texts and confidence colour. Every adapter that bind builds reports clicks into the
 * shared clicked list, so both clicks of a test are checked together at the end. The default time
 * zone is JVM-wide, so restoreZone puts back the one saved when the test instance was built.
 */
package com.renmero.lite.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renmero.lite.R;
import com.renmero.lite.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> clicked = new ArrayList<>();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private View bind(ChatMessage message) {
        // Messages sent by "me" are expected in bubble_self, and all others in bubble_other.
        ChatMessageAdapter adapter = new ChatMessageAdapter(List.of(message), "me",
                (other, shown) -> clicked.add(other + " | " + shown));
        ChatMessageAdapter.ChatMessageViewHolder holder = adapter.createViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static int bubble(View item) {
        // Robolectric's drawable shadow gives the resource id the bubble background was loaded
        // from, so it can be compared with R.drawable ids.
        return shadowOf(((ViewGroup) item).getChildAt(0).getBackground()).getCreatedFromResId();
    }

    @Test
    public void bindsOwnAndGuestMessagesInTheirBubbles() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30

        View own = bind(new ChatMessage("m1", "c", "me", "g", "hola", "hello", "2026-01-02T03:04:05.123456Z", 80));
        assertEquals(R.drawable.bubble_self, bubble(own));
        assertEquals("hola", text(own, R.id.textMessage));
        // 03:04 UTC plus the 5:30 offset gives 08:34, so the minutes are shifted as well as the
        // hours.
        assertEquals("08:34", text(own, R.id.textTimestamp));
        // 80 is expected in light green and 79 in light red, so the two messages sit on either
        // side of a colour boundary.
        assertEquals("80%", text(own, R.id.textConfidence));
        assertEquals(ContextCompat.getColor(context, R.color.colorConfidenceLightGreen),
                ((TextView) own.findViewById(R.id.textConfidence)).getCurrentTextColor());
        own.performClick();

        View guest = bind(new ChatMessage("m2", "c", "g", "me", "hello", "hola", "2026-01-02T03:04:05Z", 79));
        assertEquals(R.drawable.bubble_other, bubble(guest));
        assertEquals("hola", text(guest, R.id.textMessage));
        assertEquals("", text(guest, R.id.textTimestamp)); // no fraction: no time, and no crash
        assertEquals("79%", text(guest, R.id.textConfidence));
        assertEquals(ContextCompat.getColor(context, R.color.colorConfidenceLightRed),
                ((TextView) guest.findViewById(R.id.textConfidence)).getCurrentTextColor());
        guest.performClick();

        // The own message's click passes its other text "hello" and shown "hola"; the guest's
        // click passes its original "hello" and shown translation "hola", so both clicks give the
        // same entry.
        assertEquals(List.of("hello | hola", "hello | hola"), clicked);
    }
}
