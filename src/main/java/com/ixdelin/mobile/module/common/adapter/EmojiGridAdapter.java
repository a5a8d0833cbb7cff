/*
 * Builds one page of an emoji grid from a slice of the full name list, followed by a delete cell;
 * each name's picture comes from EmojiHelper.
 */
package com.ixdelin.mobile.module.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.util.EmojiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of emoji: up to 20 names, then a delete cell whose item is null.
 */
public class EmojiGridAdapter extends BaseAdapter {
    private static final int PAGE_SIZE = 20;
    private Context context;
    private List<String> names;

    public EmojiGridAdapter(Context context, List<String> names, int page) {
        this.context = context;
        // The slice is clamped to the list: with 45 names, page 2 gives from 40 and to 45 (five
        // emoji), and page 3 gives an empty slice, so only the delete cell shows.
        int from = Math.min(page * PAGE_SIZE, names.size());
        int to = Math.min(from + PAGE_SIZE, names.size());
        // Copied, so later changes to the caller's list do not change this page.
        this.names = new ArrayList<>(names.subList(from, to));
    }

    @Override
    public int getCount() {
        // One more than the slice, for the trailing delete cell.
        return names.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < names.size() ? names.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item layout's root must be an ImageView, since it is cast directly.
        ImageView image = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.mcommon_item_emoji, parent, false));
        String name = (String) getItem(position);
        if (name == null) {
            image.setImageResource(R.drawable.mcommon_ic_emoji_delete);
        } else {
            image.setImageBitmap(EmojiHelper.getInstance(context).getBitmap(name));
        }
        return image;
    }
}
