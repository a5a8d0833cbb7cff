package com.ixdelin.mobile.module.live.models;

import java.io.Serializable;

/**
 * A line in the room's chat list; userType 0 notice, 1 own message, 2 system message, 3 member.
 */
public class Comment implements Serializable {
    private int userType;
    private String nickname;
    private String content;

    public Comment(int userType, String nickname, String content) {
        this.userType = userType;
        this.nickname = nickname;
        this.content = content;
    }

    public int getUserType() {
        return userType;
    }

    public String getNickname() {
        return nickname;
    }

    public String getContent() {
        return content;
    }
}
