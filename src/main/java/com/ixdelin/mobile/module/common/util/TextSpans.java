package com.ixdelin.mobile.module.common.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Builds coloured text spans.
 */
public class TextSpans {

    /**
     * The text with the colour resource applied over start..end.
     */
    public static SpannableString highlight(Context context, String text, int colorRes, int start, int end) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
