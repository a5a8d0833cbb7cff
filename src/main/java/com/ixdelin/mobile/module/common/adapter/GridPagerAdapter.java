/*
 * Feeds a ViewPager with ready-made GridViews, adding each one to the container when it is shown
 * and removing it when the pager drops it.
 */
package com.ixdelin.mobile.module.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * Pages over the given grids; the list may grow before notifyDataSetChanged.
 */
public class GridPagerAdapter extends PagerAdapter {
    /**
     * Held by reference, not copied: pages the caller adds appear once notifyDataSetChanged is
     * called.
     */
    private List<GridView> pages;

    public GridPagerAdapter(List<GridView> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view itself is the page key, which isViewFromObject compares by identity.
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
