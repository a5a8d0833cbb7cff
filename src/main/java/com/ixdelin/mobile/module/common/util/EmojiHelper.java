/*
 * Keeps one shared set of emoji bitmaps, loaded from the app's emoji asset folder, and uses it to
 * turn bracketed codes such as "[1f600]" in text into inline images. getInstance creates the
 * instance and fills its maps. The static helpers read that shared instance, so getInstance must
 * run before any of them. Each display helper scans text with the same pattern, looks up a bitmap
 * for each match and places an ImageSpan over it, so codes without a bitmap stay as plain text.
 * The edit helpers append or remove whole codes in an EditText, so an image is added or deleted as
 * one unit.
 */
package com.ixdelin.mobile.module.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHelper {

    /**
     * Single shared instance; its context field is replaced by the context passed on each
     * getInstance call.
     */
    private static EmojiHelper instance;
    /**
     * Keyed by the bracketed code with the hex value of its name, e.g. "[1f600]" maps to 0x1F600 =
     * 128512.
     */
    private HashMap<String, Integer> codePoints;
    /**
     * Bitmap for each bracketed code; getBitmap gives null for a code that was not loaded, and
     * callers then leave the code as text.
     */
    private HashMap<String, Bitmap> bitmaps;
    private ArrayList<String> emojiNames;
    private Context context;

    public static EmojiHelper getInstance(Context context) {
        if(instance == null)
            instance = new EmojiHelper();
        // Runs on every call, but once the maps exist it only swaps in the new context.
        instance.loadEmojis(context);
        return instance;
    }

    public static void removeLastEmoji(EditText editText){
        if(TextUtils.isEmpty(editText.getText()))
            return;
        final String s = editText.getText().toString();
        Editable e = editText.getText();
        ImageSpan[] spans = e.getSpans(0, s.length(), ImageSpan.class);
        int i = s.length() - 1;
        // If the last span in the returned array ends at the end of the text, the whole code under
        // it is removed; otherwise only the final character goes. E.g. "hi[1f600]" with an image
        // span over 2..9 becomes "hi".
        if(spans != null && spans.length > 0 && e.getSpanEnd(spans[spans.length - 1]) == s.length()){
            i = e.getSpanStart(spans[spans.length - 1]);
        }
        e.delete(i, s.length());
        // Setting the text back and moving the selection to the end keeps the caret after the
        // remaining content.
        editText.setText(e);
        editText.setSelection(e.length());
    }

    public static void insertEmoji(EditText editText, String emoji) {
        // Length before appending marks where the new span starts: appending "[1f600]" to "ab"
        // spans 2..9.
        final String s = editText.getText().toString();

        Editable e = editText.getText().append(emoji);
        Bitmap b = instance.getBitmap(emoji);
        // Without a bitmap the code stays in the field as plain text.
        if(b != null)
            e.setSpan(new ImageSpan(instance.context, b), s.length(), s.length() + emoji.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setText(e);
        editText.setSelection(e.length());
    }

    public static void showEmojis(TextView textView, SpannableString ss){
        if(TextUtils.isEmpty(ss)) {
            textView.setText("");
            return;
        }
        // Matches brackets around four or five lowercase letters or digits, the same form as the
        // keys built in loadEmojis.
        Pattern pattern = Pattern.compile("\\[[0-9a-z]{4,5}\\]");
        Matcher matcher = pattern.matcher(ss);
        // Spans are set on a copy, so the caller's SpannableString is left unchanged while its
        // existing spans, such as highlight colours, carry over.
        SpannableString spanString = new SpannableString(ss);
        while (matcher.find()) {
            String match = matcher.group();
            int start = matcher.start();
            Bitmap b = instance.getBitmap(match);
            if(b != null){
                spanString.setSpan(new ImageSpan(instance.context, b), start
                        , start + match.length()
                        , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spanString);
    }
    public static void showScaledEmojis(TextView textView, SpannableString ss,float scale){
        if(TextUtils.isEmpty(ss)) {
            textView.setText("");
            return;
        }
        Pattern pattern = Pattern.compile("\\[[0-9a-z]{4,5}\\]");
        Matcher matcher = pattern.matcher(ss);
        SpannableString spanString = new SpannableString(ss);
        while (matcher.find()) {
            String match = matcher.group();
            int start = matcher.start();
            Bitmap b = instance.getBitmap(match);
            if(b == null)
                continue;
            //改变图片大小
            Matrix matrix = new Matrix();
            // Each match gets a newly scaled, filtered bitmap; scale 0.5 turns a 64x64 image into
            // 32x32.
            matrix.postScale(scale, scale);
            Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            if(scaledBitmap != null){
                spanString.setSpan(new ImageSpan(instance.context, scaledBitmap), start
                        , start + match.length()
                        , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spanString);
    }
    public static void showEmojiText(TextView textView, String text){
        if(TextUtils.isEmpty(text)) {
            textView.setText("");
            return;
        }
        Pattern pattern = Pattern.compile("\\[[0-9a-z]{4,5}\\]");
        Matcher matcher = pattern.matcher(text);
        SpannableString ss = new SpannableString(text);
        while (matcher.find()) {
            String match = matcher.group();
            int start = matcher.start();
            Bitmap b = instance.getBitmap(match);
            if(b != null){
                ss.setSpan(new ImageSpan(instance.context, b), start, start + match.length()
                        , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(ss);
    }

    /**
     * Same matching as the display helpers, but returns the spanned text instead of setting a
     * view; null or empty input yields an empty string.
     */
    public static CharSequence convertEmojiText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        Pattern pattern = Pattern.compile("\\[[0-9a-z]{4,5}\\]");
        Matcher matcher = pattern.matcher(text);
        SpannableStringBuilder ss = new SpannableStringBuilder(text);
        while (matcher.find()) {
            String match = matcher.group();
            int start = matcher.start();
            Bitmap b = instance.getBitmap(match);
            if(b != null){
                ss.setSpan(new ImageSpan(instance.context, b), start, start + match.length()
                        , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    private void loadEmojis(Context context) {
        this.context = context;
        // Loading happens once; later calls keep the existing maps even if an earlier load stopped
        // partway.
        if(codePoints != null && bitmaps != null && emojiNames != null)
            return;
        codePoints = new HashMap<>();
        bitmaps = new HashMap<>();
        emojiNames = new ArrayList<>();

        StringBuffer emojis = new StringBuffer();

        try {
            String[] files = context.getResources().getAssets().list("emoji");
            for(String file: files){
                // Drops the last four characters as the extension, so "1f600.png" becomes "1f600".
                String emoji = file.substring(0, file.length() - 4);
                emojiNames.add("[" + emoji + "]");
                // The code point is parsed as hexadecimal for every file except the final listed
                // one; a name that is not hex throws, and the outer catch then ends the whole
                // loop.
                if(file != files[files.length - 1])
                    codePoints.put("[" + emoji + "]", Integer.parseInt(emoji, 16));

                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open("emoji/" + file);
                    bitmaps.put("[" + emoji + "]", BitmapFactory.decodeStream(inputStream));
                } catch (Exception e){
                    ToastUtils.log("read emoji file failed");
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            ToastUtils.log("read emoji file failed");
        }
    }

    public Bitmap getBitmap(String emoji){
        return bitmaps.get(emoji);
    }

    public ArrayList<String> getEmojiNames(){
        return emojiNames;
    }
}
