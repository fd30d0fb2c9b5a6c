// Stand-in for the Easemob chat SDK's EMChatOptions: notification settings, and the Android notification
// posted for each incoming message.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class EMChatOptions {
    static final String CHANNEL_ID = "easemob_messages";
    static final int NOTIFICATION_ID = 1001;

    private boolean notifyBySoundAndVibrate = true;
    private OnMessageNotifyListener notifyListener;
    private OnNotificationClickListener clickListener;

    EMChatOptions() {
    }

    public void setNotifyBySoundAndVibrate(boolean notify) {
        notifyBySoundAndVibrate = notify;
    }

    public boolean getNotifyBySoundAndVibrate() {
        return notifyBySoundAndVibrate;
    }

    public void setNotifyText(OnMessageNotifyListener listener) {
        notifyListener = listener;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        clickListener = listener;
    }

    // Posts the notification for an incoming message; without an app Context (EMChat.init) or an
    // OnMessageNotifyListener nothing is posted.
    void postNotification(EMMessage message) {
        Context context = EMChat.getInstance().getAppContext();
        if (context == null || notifyListener == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages",
                NotificationManager.IMPORTANCE_DEFAULT));
        int icon = notifyListener.onSetSmallIcon(message);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(notifyListener.onSetNotificationTitle(message))
                .setContentText(notifyListener.onNewMessageNotify(message))
                .setAutoCancel(true);
        if (notifyBySoundAndVibrate) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        Intent intent = clickListener != null ? clickListener.onNotificationClick(message) : null;
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
