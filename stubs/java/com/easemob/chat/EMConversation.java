// Stand-in for the Easemob chat SDK's EMConversation: the messages exchanged with one account.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation() {
    }

    public synchronized void addMessage(EMMessage message) {
        messages.add(message);
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }
}
