/*
 * Stand-in for the Easemob demo's com.easemob.chatuidemo.db.UserDao. The demo kept the contacts
 * in a database; the stand-in's contact store is the helper's in-memory list, of which
 * getContactList gives a copy.
 */
package com.easemob.chatuidemo.db;

import android.content.Context;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.domain.User;

import java.util.HashMap;
import java.util.Map;

public class UserDao {
    public UserDao(Context context) {
    }

    public Map<String, User> getContactList() {
        DemoHXSDKHelper helper = (DemoHXSDKHelper) HXSDKHelper.getInstance();
        synchronized (helper) {
            return new HashMap<>(helper.getContactList());
        }
    }
}
