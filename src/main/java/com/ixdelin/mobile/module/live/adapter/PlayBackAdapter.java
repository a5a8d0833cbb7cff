/*
 * ListView adapter over the caller's list, which it keeps by reference rather than copying.
 * getView inflates a row only when no recycled view is passed in, then fills the title, the
 * formatted date and the viewer-count text from the model at that position. Changes the caller
 * makes to the list appear after notifyDataSetChanged.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.PlayBackModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per recording: title, date and viewer count.
 */
public class PlayBackAdapter extends BaseAdapter {
    private Context context;
    private List<PlayBackModel> playbacks;
    /**
     * One formatter per adapter, using the device's default locale. getCreatedAt is passed to new
     * Date, so it is read as milliseconds since the epoch and shown in the device's time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public PlayBackAdapter(Context context, List<PlayBackModel> playbacks) {
        this.context = context;
        this.playbacks = playbacks;
    }

    @Override
    public int getCount() {
        return playbacks.size();
    }

    @Override
    public Object getItem(int position) {
        return playbacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_playback, parent, false);
        }
        // A recycled row is refilled field by field, so every view in the row must be set here to
        // avoid showing stale values.
        PlayBackModel playback = playbacks.get(position);
        ((TextView) convertView.findViewById(R.id.playback_title)).setText(playback.getTitle());
        ((TextView) convertView.findViewById(R.id.playback_date)).setText(dateFormat.format(new Date(playback.getCreatedAt())));
        ((TextView) convertView.findViewById(R.id.playback_viewers)).setText(context.getString(R.string.mlive_widget_playback_viewers, playback.getViewerCount()));
        return convertView;
    }
}
