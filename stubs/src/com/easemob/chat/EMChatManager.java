/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatManager: a plain in-memory chat
 * service. Accounts live only in this process, so login lets in a user it does not know (one
 * registered in an earlier run) and refuses only a known user with another password. Login
 * answers on the main thread. Conversations and their unread counts are kept in memory; nothing
 * is sent anywhere.
 */
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private String currentUser;
    private String currentUserNick;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    /** Creates an account; throws when the user name is taken. */
    public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
        if (accounts.containsKey(username)) {
            throw new EaseMobException("user already exists: " + username);
        }
        accounts.put(username, password);
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        // This stub answers on the main thread, unlike the SDK, whose callbacks come on a worker
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String known;
                synchronized (EMChatManager.this) {
                    known = accounts.get(username);
                    if (known == null || known.equals(password)) {
                        currentUser = username;
                    }
                }
                if (known == null || known.equals(password)) {
                    callback.onSuccess();
                } else {
                    callback.onError(-1, "wrong password for " + username);
                }
            }
        });
    }

    public synchronized void logout() {
        currentUser = null;
        currentUserNick = null;
    }

    /** The logged-in user name, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    /** Conversations are already in memory, so there is nothing to load. */
    public void loadAllConversations() {
    }

    /**
     * This stub only keeps the nick. The SDK also sends it to the server for push notifications.
     */
    public synchronized void updateCurrentUserNick(String nick) {
        currentUserNick = nick;
    }

    /** The conversation with a user, made empty on first use. */
    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    /** The conversations that hold at least one message, in the order they were opened. */
    public synchronized List<EMConversation> getAllConversations() {
        List<EMConversation> list = new ArrayList<>();
        for (EMConversation conversation : conversations.values()) {
            if (conversation.getLastMessage() != null) {
                list.add(conversation);
            }
        }
        return list;
    }

    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }
}
