/*
 * Gift data read by Gson from the gifts endpoint; only objectId can be set in code, and equality
 * rests on it alone.
 */
package com.ixdelin.mobile.module.common.models;

/**
 * A gift a viewer can send to a host, priced in integral (points). Equal by objectId.
 */
public class Gift {
    private String objectId;
    private String name;
    private int price;
    private int originalPrice;
    private int isDispalyOrgInteger;
    private String image;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public int getIsDispalyOrgInteger() {
        return isDispalyOrgInteger;
    }

    public String getImage() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both objectIds are the same non-null string; a gift without an objectId
        // equals none, itself included.
        return o instanceof Gift && objectId != null && objectId.equals(((Gift) o).objectId);
    }

    @Override
    public int hashCode() {
        // A null objectId hashes to 0, which keeps hashCode consistent with equals.
        return objectId == null ? 0 : objectId.hashCode();
    }
}
