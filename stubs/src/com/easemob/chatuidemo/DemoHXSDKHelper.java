/*
 * Stand-in for the Easemob demo's com.easemob.chatuidemo.DemoHXSDKHelper: holds the contact list
 * (user name to User) in memory.
 */
package com.easemob.chatuidemo;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatuidemo.domain.User;

import java.util.HashMap;
import java.util.Map;

public class DemoHXSDKHelper extends HXSDKHelper {
    private final Map<String, User> contactList = new HashMap<>();

    public synchronized void setContactList(Map<String, User> contacts) {
        contactList.clear();
        contactList.putAll(contacts);
    }

    /** The live contact list. */
    public synchronized Map<String, User> getContactList() {
        return contactList;
    }
}
