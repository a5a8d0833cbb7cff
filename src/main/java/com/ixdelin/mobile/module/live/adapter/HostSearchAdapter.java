/*
 * Lists host search results with avatar, name, hometown and a follow toggle. Each row's toggle
 * area is styled as followed or unfollowed from the host's care flag. A click sends the opposite
 * state to LiveApiClient.attention. On success the callback restyles the row, records the returned
 * fan count, flips the flag and refreshes the list. On error it only shows a toast, and both host
 * and row keep their state.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.common.util.ToastUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;

import java.util.List;

public class HostSearchAdapter extends BaseAdapter{
    private Context context;
    private List<Host> hosts;
    /**
     * Both icons are single drawable instances shared by every row.
     */
    private Drawable focusedIcon;
    private Drawable concernIcon;

    public HostSearchAdapter(Context context, List<Host> hosts) {
        this.context = context;
        this.hosts = hosts;
        this.focusedIcon = context.getResources().getDrawable(R.mipmap.ic_live_focused_on);
        this.concernIcon = context.getResources().getDrawable(R.mipmap.ic_live_concern);
        // The follow icon is tinted in place with the highlight colour, once, here.
        this.concernIcon.setColorFilter(context.getResources().getColor(R.color.text_color_high_light), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getCount() {
        return hosts.size();
    }

    @Override
    public Object getItem(int position) {
        return hosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class HostHolder {
        ImageView icon;
        TextView name;
        TextView location;

        View attentionArea;
        ImageView attentionIcon;
        TextView attentionText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HostHolder holder;

        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_search_result, parent, false);
            holder = new HostHolder();
            holder.icon = convertView.findViewById(R.id.item_search_result_icon);
            holder.name = convertView.findViewById(R.id.item_search_result_name);
            holder.location = convertView.findViewById(R.id.item_search_result_location);
            holder.attentionArea = convertView.findViewById(R.id.item_search_result_attention_area);
            holder.attentionIcon = convertView.findViewById(R.id.item_search_result_attention_icon);
            holder.attentionText = convertView.findViewById(R.id.item_search_result_attention);
            convertView.setTag(holder);
        }else {
            holder = (HostHolder) convertView.getTag();
        }

        // Final copy so the callbacks below can reach this row's views.
        final HostHolder holderRef = holder;

        final Host host = hosts.get(position);
        // Requests a 45x45 thumbnail, showing the user placeholder while loading and the
        // background image on failure, centre-cropped.
        ImageLoader.with(context).load(ImageUrlUtils.getThumbnailUrl(context, host.getIcon(), 45, 45))
                .placeholder(R.mipmap.ic_user)
                .error(R.mipmap.user_bg)
                .centerCrop()
                .into(holder.icon);
        holder.name.setText(host.getName());
        holder.location.setText(host.getHometown());
        // Styling is rebuilt on every bind, since a recycled row still carries the previous host's
        // look.
        if(host.isCare()) {
            holder.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_no_attention);
            holder.attentionIcon.setImageDrawable(focusedIcon);
            holder.attentionText.setTextColor(context.getResources().getColor(R.color.normal_hint_color));
            holder.attentionText.setText(R.string.mlive_room_search_no_attention);
        }else {
            holder.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_attention);
            holder.attentionIcon.setImageDrawable(concernIcon);
            holder.attentionText.setTextColor(context.getResources().getColor(R.color.text_color_high_light));
            holder.attentionText.setText(R.string.mlive_room_search_attention);
        }

        // A new listener is set on each bind, so a click acts on the host most recently bound to
        // this row.
        holder.attentionArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second argument is the requested state: 0 when already followed, 1 otherwise.
                LiveApiClient.getInstance().attention(host.getObjectId(), host.isCare()?0:1, new ApiCallbacks.ResultListener<Attention>() {
                    @Override
                    public void onSuccess(Attention result) {
                        // Still reads the old flag, so the row switches to the opposite look
                        // before the flag is flipped below.
                        if(host.isCare()) {
                            holderRef.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_attention);
                            holderRef.attentionIcon.setImageDrawable(concernIcon);
                            holderRef.attentionText.setTextColor(context.getResources().getColor(R.color.text_color_high_light));
                            holderRef.attentionText.setText(R.string.mlive_room_search_attention);
                        }else {
                            holderRef.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_no_attention);
                            holderRef.attentionIcon.setImageDrawable(focusedIcon);
                            holderRef.attentionText.setTextColor(context.getResources().getColor(R.color.normal_hint_color));
                            holderRef.attentionText.setText(R.string.mlive_room_search_no_attention);
                        }

                        // The fan count is taken from the number in the response.
                        host.setFanCount(result.getNumber());
                        host.setCare(!host.isCare());
                        // A row reused for another host meanwhile is drawn again from its own host.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Nothing else changes on failure, so the row still matches host.isCare().
                        ToastUtils.showToast(context, context.getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        });

        return convertView;
    }
}
