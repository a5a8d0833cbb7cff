package com.ixdelin.mobile.module.live.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.util.DensityUtils;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each gift's image as a bitmap keyed by the gift's objectId.
 */
public class GiftManager {
    private static final int MESSAGE_IMAGE_DP = 14;
    private static GiftManager instance;
    private Context context;
    private Map<String, Bitmap> bitmaps = new HashMap<>();

    private GiftManager(Context context) {
        this.context = context;
    }

    public static GiftManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GiftManager(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Loads every gift's image; each bitmap is kept once it arrives. Call on the main thread.
     */
    public void setGifts(List<Gift> gifts) {
        for (final Gift gift : gifts) {
            Glide.with(context).asBitmap().load(ImageUrlUtils.getImageUrl(gift.getImage())).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    bitmaps.put(gift.getObjectId(), resource);
                }
            });
        }
    }

    /**
     * Null while the gift's image is not loaded.
     */
    public Bitmap getBitmap(String objectId) {
        return bitmaps.get(objectId);
    }

    /**
     * Shows the gift id at the end of the text as the gift's image (14dp high, so the line fits
     * the 23dp gift row of the comment list). The text is returned unchanged when it does not end
     * with the id or the image is not loaded.
     */
    public static SpannableString buildMessage(SpannableString ss, String giftId) {
        Bitmap bitmap = instance == null || giftId == null ? null : instance.getBitmap(giftId);
        if (bitmap == null || !ss.toString().endsWith(giftId)) {
            return ss;
        }
        BitmapDrawable drawable = new BitmapDrawable(instance.context.getResources(), bitmap);
        int height = DensityUtils.dpToPx(instance.context, MESSAGE_IMAGE_DP);
        drawable.setBounds(0, 0, height * bitmap.getWidth() / Math.max(1, bitmap.getHeight()), height);
        SpannableString result = new SpannableString(ss);
        result.setSpan(new ImageSpan(drawable), ss.length() - giftId.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
}
