package com.minonia.mct.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Styles the part of a text that sits between two tokens, as in "Tap ##here## to read more": the
 * tokens are removed and the spans (colour, underline, bold, click) are put on "here".
 */
public class SpanTokensHelper {

    public SpanTokensHelper() {
    }

    /**
     * @return the text without the first two tokens, with the spans set on what they enclosed; the
     *         text unchanged when it holds fewer than two tokens
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, Object... spans) {
        if (text == null || token == null || token.length() == 0) {
            return text;
        }
        String s = text.toString();
        int start = s.indexOf(token);
        if (start < 0) {
            return text;
        }
        int end = s.indexOf(token, start + token.length());
        if (end < 0) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.delete(end, end + token.length());
        builder.delete(start, start + token.length());
        int spanEnd = end - token.length();
        for (Object span : spans) {
            builder.setSpan(span, start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Lets the clickable spans of the view's text receive taps.
     */
    public static void setLinkMovementMethod(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
