package com.pridero.dvr;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.pridero.dvr.activity.PhotoCallActivity;
import com.pridero.dvr.util.MyLog;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessageListener;
import com.easemob.chat.TextMessageBody;

/**
 * Logs into the chat server with the "account" and "passWord" extras of each start, and passes
 * text messages to PhotoCallActivity while that screen exists.
 */
public class LoginService extends Service {
    private final String TAG = "LoginService";
    /**
     * The chat manager is a process-wide singleton, so the listener is added only once even if the
     * service is created again.
     */
    private static boolean listenerAdded = false;

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String account = intent.getStringExtra("account");
        String passWord = intent.getStringExtra("passWord");
        EMChatManager.getInstance().login(account, passWord, new EMCallBack() {
            @Override // com.easemob.EMCallBack
            public void onSuccess() {
                MyLog.e(TAG, "chat login success");
            }

            @Override // com.easemob.EMCallBack
            public void onError(int code, String message) {
                MyLog.e(TAG, "chat login error " + code + ": " + message);
            }

            @Override // com.easemob.EMCallBack
            public void onProgress(int progress, String status) {
            }
        });
        if (!listenerAdded) {
            listenerAdded = true;
            EMChatManager.getInstance().addMessageListener(new EMMessageListener() {
                @Override // com.easemob.chat.EMMessageListener
                public void onMessage(EMMessage message) {
                    // Runs on the main thread. A text message from the car carries a picture URL
                    // while the photo screen is open; it is handed over as what 2 with "url".
                    if (message.getType() == EMMessage.Type.TXT && PhotoCallActivity.instance != null) {
                        String url = ((TextMessageBody) message.getBody()).getMessage();
                        Message msg = Message.obtain();
                        msg.what = 2;
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        msg.setData(bundle);
                        PhotoCallActivity.instance.handler.sendMessage(msg);
                    }
                }
            });
        }
        // Nothing to redo after the process is killed; the next start brings the account again.
        return START_NOT_STICKY;
    }
}
