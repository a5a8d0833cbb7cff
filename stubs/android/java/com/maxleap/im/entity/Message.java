// Stand-in for MaxLeap IM's message (not served by any registry): body, remark (sender name),
// sender (user id and room id) and target room.
package com.maxleap.im.entity;

public class Message {

    public static class Content {
        private final String body;

        Content(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Peer {
        private final String id;
        private final String gid;

        public Peer(String id, String gid) {
            this.id = id;
            this.gid = gid;
        }

        public String getId() {
            return id;
        }

        public String getGid() {
            return gid;
        }
    }

    private final Content content;
    private final String remark;
    private final Peer from;
    private final Peer to;

    public Message(String body, String remark, Peer from, Peer to) {
        this.content = new Content(body);
        this.remark = remark;
        this.from = from;
        this.to = to;
    }

    public Content getContent() {
        return content;
    }

    public String getRemark() {
        return remark;
    }

    public Peer getFrom() {
        return from;
    }

    public Peer getTo() {
        return to;
    }
}
