/*
 * ListView adapter over the caller's member list, which it keeps by reference. getView reuses a
 * recycled row when given one, then binds the member at that position: a circular thumbnail of the
 * icon and the name.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.RoomMember;

import java.util.List;

/**
 * One row per room member: round icon and name.
 */
public class RoomMemberAdapter extends BaseAdapter {
    private Context context;
    private List<RoomMember> members;

    public RoomMemberAdapter(Context context, List<RoomMember> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_room_member, parent, false);
        }
        RoomMember member = members.get(position);
        ImageView icon = convertView.findViewById(R.id.room_member_icon);
        // Asks ImageUrlUtils for a 36 by 36 thumbnail URL of the member's icon. The user mipmap
        // shows while the image loads and when it fails, and the loaded image is cropped to a
        // circle.
        ImageLoader.with(context).load(ImageUrlUtils.getThumbnailUrl(context, member.getIcon(), 36, 36))
                .circleCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(icon);
        ((TextView) convertView.findViewById(R.id.room_member_name)).setText(member.getName());
        return convertView;
    }
}
