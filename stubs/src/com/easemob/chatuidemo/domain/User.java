/*
 * Stand-in for the Easemob demo's com.easemob.chatuidemo.domain.User: a chat user name and the
 * nick shown for it.
 */
package com.easemob.chatuidemo.domain;

public class User {
    private final String username;
    private String nick;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
