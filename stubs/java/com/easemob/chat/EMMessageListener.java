// Stand-in for the Easemob chat SDK's message listener: told on the main thread of each incoming message.
package com.easemob.chat;

public interface EMMessageListener {
    void onMessage(EMMessage message);
}
