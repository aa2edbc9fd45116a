/*
 * Stand-in for the Easemob demo library's com.easemob.applib.controller.HXSDKHelper: the one
 * helper of the app around the chat SDK. The demo app made its helper at start-up; the stand-in
 * makes the demo's DemoHXSDKHelper on first use.
 */
package com.easemob.applib.controller;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoHXSDKHelper;

public class HXSDKHelper {
    private static HXSDKHelper instance;

    protected HXSDKHelper() {
    }

    public static synchronized HXSDKHelper getInstance() {
        if (instance == null) {
            instance = new DemoHXSDKHelper();
        }
        return instance;
    }

    /** Logs the current chat user out and answers the callback, if any, at once. */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        // unbindDeviceToken is ignored, so no push token is unbound.
        EMChatManager.getInstance().logout();
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
