/*
 * Pager adapter over views built in advance. addPage keeps the pages and titles lists the same
 * length, each page's own View serves as its key object, and instantiateItem and destroyItem only
 * attach and detach that same view, so a page keeps its state after it is paged out.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The room's tab pages, each with its tab title.
 */
public class RoomPagerAdapter extends PagerAdapter {
    private List<View> pages = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    public void addPage(View page, String title) {
        pages.add(page);
        titles.add(title);
        // Tells a ViewPager that is already showing this adapter that the count has grown.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
