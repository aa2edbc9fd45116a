/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMMessage, cut down to a text message:
 * who the other party is, whether it was sent or received, the text and the time.
 */
package com.easemob.chat;

public class EMMessage {
    public enum Direct {
        SEND, RECEIVE
    }

    public final Direct direct;
    /** The user name of the other party of the conversation. */
    public final String userName;
    public final String text;
    public final long time;

    public EMMessage(Direct direct, String userName, String text) {
        this.direct = direct;
        this.userName = userName;
        this.text = text;
        this.time = System.currentTimeMillis();
    }
}
