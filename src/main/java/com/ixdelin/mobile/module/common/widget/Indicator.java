package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdelin.mobile.module.common.util.DensityUtils;

/**
 * A row of page dots; the selected page's dot is in the selected state of the dot drawable.
 */
public class Indicator extends LinearLayout {
    private int bgDrawableId;

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * The dot background (a state-list drawable); applies to dots made by later setCount calls.
     */
    public void setBgDrawableId(int bgDrawableId) {
        this.bgDrawableId = bgDrawableId;
    }

    public void setCount(int count) {
        removeAllViews();
        int size = DensityUtils.dpToPx(getContext(), 6);
        int margin = DensityUtils.dpToPx(getContext(), 3);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            dot.setBackgroundResource(bgDrawableId);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(dot, params);
        }
    }

    public void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
