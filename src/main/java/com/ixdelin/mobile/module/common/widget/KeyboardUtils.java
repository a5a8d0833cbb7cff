package com.ixdelin.mobile.module.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.ixdelin.mobile.module.common.util.DensityUtils;

import java.lang.ref.WeakReference;

/**
 * Shows and hides the soft keyboard and remembers its last measured height.
 */
public class KeyboardUtils {
    private static final int DEFAULT_HEIGHT_DP = 250;
    private static int keyboardHeight;
    private static WeakReference<View> watchedRoot;

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The last measured keyboard height in px, or 250dp before one was measured. The first call
     * for an activity starts measuring on each layout of its window.
     */
    public static int getKeyboardHeight(Activity activity) {
        final View root = activity.getWindow().getDecorView();
        if (watchedRoot == null || watchedRoot.get() != root) {
            watchedRoot = new WeakReference<>(root);
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    measure(root);
                }
            });
        }
        measure(root);
        return keyboardHeight > 0 ? keyboardHeight : DensityUtils.dpToPx(activity, DEFAULT_HEIGHT_DP);
    }

    /**
     * The part of the window hidden below the visible frame counts as the keyboard when it is
     * more than a fifth of the window (smaller gaps are system bars).
     */
    private static void measure(View root) {
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        int rootHeight = root.getRootView().getHeight();
        int hidden = rootHeight - frame.bottom;
        if (hidden > rootHeight / 5) {
            keyboardHeight = hidden;
        }
    }
}
