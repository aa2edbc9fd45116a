/*
 * Stand-in for the Easemob demo's com.easemob.chatuidemo.utils.UserUtils: looks users up in, and
 * saves them to, the in-memory contact list.
 */
package com.easemob.chatuidemo.utils;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.domain.User;

public class UserUtils {
    /** The saved user, or null. */
    public static User getUserInfo(String username) {
        DemoHXSDKHelper helper = (DemoHXSDKHelper) HXSDKHelper.getInstance();
        synchronized (helper) {
            return helper.getContactList().get(username);
        }
    }

    public static void saveUserInfo(User user) {
        DemoHXSDKHelper helper = (DemoHXSDKHelper) HXSDKHelper.getInstance();
        synchronized (helper) {
            helper.getContactList().put(user.getUsername(), user);
        }
    }
}
