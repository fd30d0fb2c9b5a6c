// Stand-in for the Easemob chat SDK's EMMessage: one chat message (body, sender, receiver).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

public class EMMessage {
    public enum ChatType {
        Chat, GroupChat
    }

    // Only text messages exist in this stand-in.
    public enum Type {
        TXT
    }

    private final Type type;
    private MessageBody body;
    private String from;
    private String to;
    private ChatType chatType = ChatType.Chat;

    private EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type);
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    public MessageBody getBody() {
        return body;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    // Messages of this stand-in carry no attributes.
    public String getStringAttribute(String name) throws EaseMobException {
        // Every call throws here; the SDK throws only for a name that was not set with
        // setAttribute.
        throw new EaseMobException("attribute " + name + " not found");
    }
}
