package com.ixdelin.mobile.module.live.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import com.ixdelin.mobile.module.live.R;

/**
 * The room's chat input: input bar (danmaku switch, text, emoji button, send) above an emoji
 * panel that starts hidden. The window resizes with the soft keyboard, so the bar stays above it.
 */
public class ChatInputDialog extends Dialog {

    public ChatInputDialog(Context context) {
        super(context, R.style.live_room_dialog);
        setContentView(R.layout.mlive_dialog_chat_input);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
