package com.ixdelin.mobile.module.common.models;

import java.util.List;

/**
 * A page of a list from the API: the total count and this page's results.
 */
public class MaxResponse<T> {
    private int count;
    private List<T> results;

    public int getCount() {
        return count;
    }

    public List<T> getResults() {
        return results;
    }
}
