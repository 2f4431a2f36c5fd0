/*
 * Turns bracketed emoji codes in a message into inline images sized to the paint's text height. It
 * scans for '[' and ']' pairs and attaches an ImageSpan to each pair whose text is a key in the
 * emoji icon map.
 */
package com.dorlaria.chat.keyboard.util;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.dorlaria.app.VPClient;

public class EmojiUtil {

    public static CharSequence getEmojiText(String msg, Paint paint) {
        CharSequence emoji_text = "";
        if (msg == null || "".equals(msg)) {
            return emoji_text;
        }

        SpannableString spannableEmoticonFilter = new SpannableString(msg);
        emoji_text = spannableEmoticonFilter;

        char[] regex_char = msg.toCharArray();
        int start = 0;
        int end = 0;
        String emotion = "";
        Drawable image;
        //计算字体高度
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height; e.g. ascent -28.3
        // and descent 7.4 give 35.7, rounded up to 36 pixels per side.
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        int fontHeightInt = (int) Math.ceil(fontHeight);

        for (int i = 0; i < regex_char.length; i++) {
            char text = regex_char[i];
            if ('[' == text) {
                start = i;
            } else if (']' == text) {
                // For "hi[smile]", start is 2 and end becomes 9, so the code taken is "[smile]"
                // and the span covers indices 2 to 8; codes not in the map stay as plain text.
                end = i + 1;
                emotion = msg.substring(start, end);
                try {
                    if (VPClient.getInstance().getEmojiManager().getEmojiIconMap().containsKey(emotion)) {
                        image = VPClient.getInstance().getApplicationContext().getResources().getDrawable(VPClient.getInstance().getEmojiManager().getEmojiIconMap().get(emotion));
                        image.setBounds(0, 0, fontHeightInt, fontHeightInt);
                        ImageSpan span = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
                        spannableEmoticonFilter.setSpan(span, start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (Exception e) {
                    // A failure on one code is logged and the scan goes on with the rest.
                    e.printStackTrace();
                }
            }
        }
        return emoji_text;
    }
}
