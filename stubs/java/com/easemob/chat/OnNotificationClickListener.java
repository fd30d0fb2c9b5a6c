// Stand-in for the Easemob chat SDK's OnNotificationClickListener: the Intent a tap on the notification starts.
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {
    Intent onNotificationClick(EMMessage message);
}
