/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMGroupManager. The stand-in chat service
 * has no groups, so there is nothing to load.
 */
package com.easemob.chat;

public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();

    private EMGroupManager() {
    }

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    public void loadAllGroups() {
    }
}
