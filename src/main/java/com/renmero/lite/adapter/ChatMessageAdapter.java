/*
 * Shows a chat as RecyclerView rows, picking the "self" or "other" layout by comparing each sender
 * id with the current user's id. Own messages show the original text and others show the
 * translation. Each row also shows a local HH:mm time parsed from a UTC ISO timestamp and a
 * confidence percentage colored by an 80% threshold. Tapping a row hands both texts to the
 * TranslationClickListener. The list is kept by reference, so the caller must notify the adapter
 * after changing it.
 */
package com.renmero.lite.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renmero.lite.R;
import com.renmero.lite.model.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatMessageViewHolder> {

    private final List<ChatMessage> messageList;
    private final String currentUserId;
    private final TranslationClickListener listener;

    public ChatMessageAdapter(List<ChatMessage> messageList, String currentUserId, TranslationClickListener listener) {
        this.messageList = messageList;
        this.currentUserId = currentUserId;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Sender ids must be non-null, since equals() is called on them. 0 selects the self layout
        // and 1 the other layout in onCreateViewHolder.
        ChatMessage message = messageList.get(position);
        // Sent by current user → 0, else 1
        return message.getSenderId().equals(currentUserId) ? 0 : 1;
    }

    @NonNull
    @Override
    public ChatMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = viewType == 0 ? R.layout.item_chat_message_self : R.layout.item_chat_message_other;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ChatMessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatMessageViewHolder holder, int position) {
        ChatMessage message = messageList.get(position);
        holder.bind(message);
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Inner, not static, so bind() can read currentUserId, listener and formatTime from the
     * adapter.
     */
    class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView messageText;
        private final TextView timestampText;
        private final TextView confidenceText;

        public ChatMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            // Both row layouts must contain these three ids, otherwise the fields are null and
            // bind() throws.
            messageText = itemView.findViewById(R.id.textMessage);
            timestampText = itemView.findViewById(R.id.textTimestamp);
            confidenceText = itemView.findViewById(R.id.textConfidence);
        }

        public void bind(ChatMessage message) {
            boolean isOwnMessage = message.getSenderId().equals(currentUserId);

            // Own messages show the original, others show the translation
            final String displayedMessage = isOwnMessage
                    ? message.getOriginalMessage()
                    : message.getTranslatedMessage();

            // This is the counterpart text: for an own message it is the translation, for a
            // received one the original.
            final String otherMessage = isOwnMessage
                    ? message.getTranslatedMessage()
                    : message.getOriginalMessage();

            messageText.setText(displayedMessage);

            // Display time
            timestampText.setText(formatTime(message.getTimestamp()));

            // Display confidence % and color (green if >=80, red otherwise)
            int confidence = message.getConfidence();
            confidenceText.setText(confidence + "%");
            // 80 and above is green and 79 or below is red, so 80% shows green and 79% shows red.
            if (confidence >= 80) {
                confidenceText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorConfidenceLightGreen));
            } else {
                confidenceText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorConfidenceLightRed));
            }

            // Click passes both texts to the listener
            itemView.setOnClickListener(v -> listener.onTranslationClick(otherMessage, displayedMessage));
        }
    }

    /**
     * Parses the timestamp as UTC and returns it as device-local HH:mm, or "" on any failure,
     * including a null timestamp.
     */
    private String formatTime(String timestamp) {
        try {
            // Trim fractional seconds to milliseconds
            if (timestamp.contains(".")) {
                int dotIndex = timestamp.indexOf(".");
                int zIndex = timestamp.indexOf("Z");
                int endIndex = zIndex == -1 ? timestamp.length() : zIndex;
                String fraction = timestamp.substring(dotIndex + 1, endIndex);
                if (fraction.length() > 3) fraction = fraction.substring(0, 3);
                timestamp = timestamp.substring(0, dotIndex + 1) + fraction + "Z";
            }

            // The pattern needs exactly a fraction and a zone; "X" accepts the trailing "Z" as
            // UTC.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.getDefault());
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = isoFormat.parse(timestamp);

            // The time is shown in 24-hour form in the device's current time zone.
            SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            displayFormat.setTimeZone(TimeZone.getDefault());
            return displayFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
