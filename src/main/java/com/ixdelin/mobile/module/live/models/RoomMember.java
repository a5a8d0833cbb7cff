/*
 * Holds a viewer's id, name and icon. equals and hashCode use only the id, so the same viewer with
 * a new name or icon counts as one entry.
 */
package com.ixdelin.mobile.module.live.models;

/**
 * A viewer in a room. Equal by id.
 */
public class RoomMember {
    private String id;
    private String name;
    private String icon;

    public RoomMember(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        // A null id equals nothing, not even another member whose id is null.
        return o instanceof RoomMember && id != null && id.equals(((RoomMember) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
