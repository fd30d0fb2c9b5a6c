/*
 * Background service whose whole job is to set up the chat SDK's notifications when it is created.
 * It installs callbacks that choose the title and ticker text for incoming messages, and the
 * screen a tapped notification opens. onBind returns null, so the service is only started, as
 * MainActivity does, and never bound. The callbacks write the jsons and pushTitle fields, which
 * last as long as the service.
 */
package com.pridero.dvr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pridero.dvr.activity.SafeMsgActivity;
import com.pridero.dvr.util.DisPlayUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    private String jsons;
    private String pushTitle = null;
    private final String TAG = "NotificationService";

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        // Installs the notification callbacks before the base onCreate runs; they are attached to
        // the SDK's shared chat options, not to this service.
        setNotification();
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
    }

    private void setNotification() {
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        options.setNotifyText(new OnMessageNotifyListener() {
            @Override // com.easemob.chat.OnMessageNotifyListener
            public int onSetSmallIcon(EMMessage message) {
                return 0;
            }

            @Override // com.easemob.chat.OnMessageNotifyListener
            public String onSetNotificationTitle(EMMessage message) {
                EMMessage.ChatType chatType = message.getChatType();
                // Only one-to-one chat messages get a title, built by
                // DisPlayUtils.notificationMsg; other chat types yield an empty string.
                String notificationMsg = "";
                if (chatType == EMMessage.ChatType.Chat) {
                    notificationMsg = DisPlayUtils.notificationMsg(message, NotificationService.this);
                }
                return notificationMsg;
            }

            @Override // com.easemob.chat.OnMessageNotifyListener
            public String onNewMessageNotify(EMMessage message) {
                // The ticker text is the sender id as a string.
                return new StringBuilder(String.valueOf(message.getFrom())).append("").toString();
            }

            @Override // com.easemob.chat.OnMessageNotifyListener
            public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
                // Reset on every call so that a title parsed for an earlier group message is never
                // returned for this one; non-group messages and parse failures return null.
                NotificationService.this.pushTitle = null;
                if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                    try {
                        NotificationService.this.jsons = message.getStringAttribute("");
                        JSONObject jso = new JSONObject(NotificationService.this.jsons);
                        // optString returns an empty string when the JSON has no em_push_title
                        // key.
                        NotificationService.this.pushTitle = jso.optString("em_push_title");
                    } catch (EaseMobException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return NotificationService.this.pushTitle;
            }
        });
        options.setOnNotificationClickListener(new OnNotificationClickListener() {
            @Override // com.easemob.chat.OnNotificationClickListener
            public Intent onNotificationClick(EMMessage message) {
                Intent intent = null;
                EMMessage.ChatType chatType = message.getChatType();
                // Tapping a one-to-one chat notification opens SafeMsgActivity; other chat types
                // return a null intent.
                if (chatType == EMMessage.ChatType.Chat) {
                    intent = new Intent(NotificationService.this.getApplicationContext(), SafeMsgActivity.class);
                }
                return intent;
            }
        });
    }
}
