package com.ixdelin.mobile.module.live.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.manager.GiftManager;
import com.ixdelin.mobile.module.live.models.Comment;

import java.util.Arrays;

/**
 * One sent gift on screen: sender, gift and combo count. Once shown it leaves its parent after
 * 3 seconds without a further combo.
 */
public class GiftFrameLayout extends FrameLayout {
    private static final long SHOW_MILLIS = 3000;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView iconView, giftImageView;
    private TextView senderView, giftNameView, comboView;
    private String nickname, giftId;
    private int count = 1;
    private boolean showing;
    private ViewGroup parentView;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // State is reset before the removal, whose transition end looks for the next gift.
            showing = false;
            count = 1;
            if (parentView != null) {
                parentView.removeView(GiftFrameLayout.this);
                parentView = null;
            }
        }
    };

    public GiftFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = findViewById(R.id.send_gift_icon);
        senderView = findViewById(R.id.send_gift_sender);
        giftNameView = findViewById(R.id.send_gift_name);
        giftImageView = findViewById(R.id.send_gift_image);
        comboView = findViewById(R.id.send_gift_combo);
    }

    /**
     * fields is the gift message split on ':' ("giftmessage", gift id, sender icon); an icon URL
     * that holds ':' itself is joined back.
     */
    public void setGiftInfo(Comment comment, String[] fields, Gift gift) {
        handler.removeCallbacks(hideRunnable);
        nickname = comment.getNickname();
        giftId = fields[1];
        count = 1;
        senderView.setText(nickname);
        giftNameView.setText(getContext().getString(R.string.mlive_widget_gift_sent, gift.getName()));
        giftImageView.setImageBitmap(GiftManager.getInstance(getContext()).getBitmap(giftId));
        comboView.setText(getContext().getString(R.string.mlive_widget_gift_combo, count));
        String icon = fields.length > 2 ? TextUtils.join(":", Arrays.copyOfRange(fields, 2, fields.length)) : null;
        ImageLoader.with(getContext()).load(ImageUrlUtils.getThumbnailUrl(getContext(), icon, 36, 36))
                .circleCrop().placeholder(R.mipmap.ic_user).error(R.mipmap.ic_user).into(iconView);
    }

    /**
     * Marks the frame as showing and starts the countdown to leaving parent.
     */
    public void playAnimation(ViewGroup parent) {
        parentView = parent;
        showing = true;
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, SHOW_MILLIS);
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isCombo() {
        return showing && count > 1;
    }

    public boolean isSameGift(Comment comment) {
        String[] fields = comment.getContent().split(":");
        return fields.length > 1 && TextUtils.equals(nickname, comment.getNickname()) && TextUtils.equals(giftId, fields[1]);
    }

    /**
     * Counts one more of the same gift and restarts the countdown.
     */
    public void increaseCombo() {
        count++;
        comboView.setText(getContext().getString(R.string.mlive_widget_gift_combo, count));
        if (showing) {
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, SHOW_MILLIS);
        }
    }
}
