// Stand-in for the Easemob chat SDK's EMChat: SDK start-up; keeps the app Context for notifications.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();

    private Context appContext;
    private boolean debugMode;
    private boolean autoLogin;
    private boolean appInited;

    private EMChat() {
    }

    public static EMChat getInstance() {
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * Only keeps the Context, which postNotification reads later; the SDK's init also starts its
     * chat services.
     */
    public void init(Context context) {
        appContext = context;
    }

    public void setAppInited() {
        appInited = true;
    }

    Context getAppContext() {
        return appContext;
    }
}
