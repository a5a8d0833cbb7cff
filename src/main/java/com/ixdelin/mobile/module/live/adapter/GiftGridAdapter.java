/*
 * Shows one page of a gift list in a grid, each cell with an image, a name, a price and an
 * optional struck-through original price. The constructor copies only the gifts of the requested
 * page, so the adapter's count and positions refer to that slice and not to the full list. Images
 * come from GiftManager, looked up by the gift's object id.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.manager.GiftManager;

import java.util.ArrayList;

public class GiftGridAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<Gift> gifts;
    /**
     * Overwritten by the constructor; the 8 holds only until then.
     */
    private int pageSize = 8;

    public GiftGridAdapter(Context context, ArrayList<Gift> gifts, int page, int pageSize) {
        this.context = context;
        this.gifts = new ArrayList<>();
        this.pageSize = pageSize;

        // Slice is [page*pageSize, page*pageSize + pageSize), clipped to the list: 20 gifts, page
        // 2 and size 8 give indices 16..19, so four cells. A page past the end yields an empty
        // adapter.
        int from = page *this.pageSize;
        int to = from + this.pageSize;
        for (int i = from; i < to; ++i) {
            if (i < gifts.size()) {
                this.gifts.add(gifts.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        // Position equal to pageSize returns null instead of indexing; any other position indexes
        // the page slice.
        return position == pageSize ? null : gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftHolder holder;

        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_gift, parent, false);
            holder = new GiftHolder();
            holder.image = convertView.findViewById(R.id.gift_image);
            holder.name = convertView.findViewById(R.id.gift_name);
            holder.price = convertView.findViewById(R.id.gift_price);
            holder.originalPrice = convertView.findViewById(R.id.gift_original_price);
            convertView.setTag(holder);
        }else {
            holder = (GiftHolder) convertView.getTag();
        }

        Gift gift = gifts.get(position);
        // If the lookup gives null, setImageBitmap clears whatever image a recycled cell still
        // showed.
        Bitmap bitmap = GiftManager.getInstance(context).getBitmap(gift.getObjectId());
        holder.image.setImageBitmap(bitmap);
        holder.name.setText(gift.getName());
        holder.price.setText(gift.getPrice() + context.getString(R.string.mlive_send_gift_integral));
        // Value 1 shows the original price struck through, and setFlags replaces all other paint
        // flags. Any other value hides it.
        if(gift.getIsDispalyOrgInteger() != 1){
            holder.originalPrice.setVisibility(View.GONE);
        }else {
            holder.originalPrice.setVisibility(View.VISIBLE);
            holder.originalPrice.setText(gift.getOriginalPrice() + context.getString(R.string.mlive_send_gift_integral));
            holder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }


    static class GiftHolder {
        ImageView image;
        TextView name;
        TextView price;
        TextView originalPrice;
    }
}
