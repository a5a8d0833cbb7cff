package com.ixdelin.mobile.module.live.models;

/**
 * A chat message sent for judgement before it is posted; status 1 pending, 2 passed, 3 refused.
 * Equal by objectId.
 */
public class JudgeComment {
    private String objectId;
    private String content;
    private int status;

    public String getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JudgeComment && objectId != null && objectId.equals(((JudgeComment) o).objectId);
    }

    @Override
    public int hashCode() {
        return objectId == null ? 0 : objectId.hashCode();
    }
}
