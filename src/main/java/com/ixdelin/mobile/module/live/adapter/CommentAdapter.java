/*
 * Binds live-room comments to recycled single-TextView rows and chooses colouring and content by
 * each comment's user type. Types 1, 2 and 3 put the nickname and a colon in front, highlight that
 * prefix in a per-type colour and turn emoji codes into images through EmojiHelper. Type 0 shows
 * only the content, in the notice colour. Type 3 comments whose content starts with "giftmessage"
 * are built as a gift line through GiftManager instead.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.util.EmojiHelper;
import com.ixdelin.mobile.module.common.util.TextSpans;
import com.ixdelin.mobile.module.common.util.DensityUtils;
import com.ixdelin.mobile.module.common.util.ViewUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.manager.GiftManager;
import com.ixdelin.mobile.module.live.models.Comment;

import java.util.List;

public class CommentAdapter extends BaseAdapter{
    private Context context;
    private List<Comment> comments;
    /**
     * Resolved colour value, not a resource id; applied to every row when it is bound.
     */
    private int textColor;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
        textColor = this.context.getResources().getColor(R.color.normal_font_color);
    }

    /**
     * Takes a colour resource id; rows already drawn change only when they are bound again.
     */
    public void setTextColorRes(int colorRes){
        textColor = context.getResources().getColor(colorRes);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder commentHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_room_comment, parent, false);
            commentHolder = new CommentHolder();
            // The inflated layout's root is the TextView itself.
            commentHolder.text = (TextView) convertView;
            convertView.setTag(commentHolder);
        }else {
            commentHolder = (CommentHolder) convertView.getTag();
        }

        ViewGroup.LayoutParams params = commentHolder.text.getLayoutParams();
        // Reset on every bind because a recycled row may still carry the fixed gift-row height.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        commentHolder.text.setTextColor(textColor);

        Comment comment = comments.get(position);
        String text = comment.getNickname() + ":" + comment.getContent();
        // Type 0 leaves out the nickname and does no emoji conversion.
        if(comment.getUserType() == 0){
            commentHolder.text.setText(TextSpans.highlight(context, comment.getContent(), R.color.mlive_room_notice, 0, comment.getContent().length()));
        }else if(comment.getUserType() == 1) {
            // Loads emojis and sets the shared context before showEmojis reads the shared
            // instance.
            EmojiHelper.getInstance(context);
            // Highlights nickname plus colon: for "Bob:hi" the range is 0..4, covering "Bob:".
            EmojiHelper.showEmojis(commentHolder.text, TextSpans.highlight(context, text, R.color.mlive_room_own, 0, comment.getNickname().length() + 1));
        }else if(comment.getUserType() == 2) {
            EmojiHelper.getInstance(context);
            EmojiHelper.showEmojis(commentHolder.text, TextSpans.highlight(context, text, R.color.mlive_room_notice, 0, comment.getNickname().length() + 1));
        }else if(comment.getUserType() == 3) {
            if(comment.getContent().startsWith("giftmessage")){
                // Gift rows get a fixed 23dp height.
                params.height = DensityUtils.dpToPx(context, 23);
                // Expects at least one colon; the second field is the gift name, e.g.
                // "giftmessage:rose" gives "rose".
                String[] gifts = comment.getContent().split(":");
                String content = comment.getNickname().concat(":")
                        .concat(context.getString(R.string.mlive_send_gift_message))
                        .concat(" ")
                        .concat(gifts[1]);
                SpannableString ss = TextSpans.highlight(context, content,  R.color.mlive_room_member, 0, comment.getNickname().length() + 1);
                GiftManager.getInstance(context);
                commentHolder.text.setText(GiftManager.buildMessage(ss, gifts[1]));
            }else {
                EmojiHelper.getInstance(context);
                EmojiHelper.showEmojis(commentHolder.text, TextSpans.highlight(context, text, R.color.mlive_room_member, 0, comment.getNickname().length() + 1));
            }
        }
        ViewUtils.adjustTextSize(context, commentHolder.text);

        return convertView;
    }

    static class CommentHolder {
        TextView text;
    }
}
