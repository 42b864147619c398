/*
 * Holds one chat message as values that the constructor sets once and that never change after;
 * each getter returns its field as stored, with no parsing or checks.
 */
package com.renmero.lite.model;

/**
 * One chat message as the server's "message" event gives it.
 */
public class ChatMessage {
    private final String messageId;
    private final String chatId;
    private final String senderId;
    private final String receiverId;
    private final String originalMessage;
    private final String translatedMessage;
    /**
     * Kept as the string the server sent, so any formatting for display happens outside this
     * class.
     */
    private final String timestamp;
    private final int confidence;

    /**
     * Arguments go in the same order as the fields; nothing here checks for null.
     */
    public ChatMessage(String messageId, String chatId, String senderId, String receiverId,
                       String originalMessage, String translatedMessage, String timestamp, int confidence) {
        this.messageId = messageId;
        this.chatId = chatId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.originalMessage = originalMessage;
        this.translatedMessage = translatedMessage;
        this.timestamp = timestamp;
        this.confidence = confidence;
    }

    public String getMessageId() { return messageId; }
    public String getSenderId() { return senderId; }
    public String getOriginalMessage() { return originalMessage; }
    public String getTranslatedMessage() { return translatedMessage; }
    public String getTimestamp() { return timestamp; }
    public int getConfidence() { return confidence; }
}
