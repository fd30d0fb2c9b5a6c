// Stand-in for the Easemob chat SDK's EMChatManager: in-process chat service (login, conversations,
// sending to the car stand-in, delivery of incoming messages).
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final int ERROR_INVALID_ACCOUNT = 1;
    private static final int ERROR_NOT_CONNECTED = 2;

    private static final EMChatManager instance = new EMChatManager();

    private final EMChatOptions chatOptions = new EMChatOptions();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
    private final List<EMMessageListener> messageListeners = new ArrayList<EMMessageListener>();
    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    private volatile boolean connected;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * Any non-empty user and password log in at once, on the calling thread, with no server check,
     * unlike the SDK, which authenticates against the chat server.
     */
    public void login(String user, String pwd, EMCallBack callBack) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            callBack.onError(ERROR_INVALID_ACCOUNT, "invalid user or password");
            return;
        }
        connected = true;
        callBack.onSuccess();
        for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners)) {
            listener.onConnected();
        }
    }

    public void logout() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public synchronized void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public synchronized void addMessageListener(EMMessageListener listener) {
        messageListeners.add(listener);
    }

    public synchronized EMConversation getConversation(String user) {
        EMConversation conversation = conversations.get(user);
        if (conversation == null) {
            conversation = new EMConversation();
            conversations.put(user, conversation);
        }
        return conversation;
    }

    /**
     * A connected client always succeeds here, with nothing sent over a network, unlike the SDK,
     * which can report errors from the server.
     */
    public void sendMessage(EMMessage message, EMCallBack callBack) {
        if (!connected) {
            callBack.onError(ERROR_NOT_CONNECTED, "not connected to the chat server");
            return;
        }
        callBack.onSuccess();
        CarStandIn.onMessageSent(message);
    }

    // Entry for an incoming message: kept in the sender's conversation, then handed to the message
    // listeners and the notification on the main thread.
    public void receiveMessage(final EMMessage message) {
        getConversation(message.getFrom()).addMessage(message);
        final List<EMMessageListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<EMMessageListener>(messageListeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EMMessageListener listener : listeners) {
                    listener.onMessage(message);
                }
                chatOptions.postNotification(message);
            }
        });
    }
}
