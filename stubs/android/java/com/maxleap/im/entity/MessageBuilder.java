// Stand-in for MaxLeap IM's message builder (not served by any registry); text() ends the chain.
package com.maxleap.im.entity;

public class MessageBuilder {

    private String room;
    private String remark;

    public static MessageBuilder newBuilder() {
        return new MessageBuilder();
    }

    /** No push notifications here; kept for the callers. */
    public MessageBuilder disablePush() {
        return this;
    }

    public MessageBuilder toRoom(String roomId) {
        this.room = roomId;
        return this;
    }

    public MessageBuilder remark(String remark) {
        this.remark = remark;
        return this;
    }

    public Message text(String body) {
        return new Message(body, remark, null, room == null ? null : new Message.Peer(room, null));
    }
}
