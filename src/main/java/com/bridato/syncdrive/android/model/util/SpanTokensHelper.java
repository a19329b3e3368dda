package com.bridato.syncdrive.android.model.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injectable form of the SDK's com.minonia.mct.utils.SpanTokensHelper: the static
 * setSpanBetweenTokens and setLinkMovementMethod come from there; this adds the lookup of the text
 * between two tokens.
 */
@Singleton
public class SpanTokensHelper extends com.minonia.mct.utils.SpanTokensHelper {

    @Inject
    public SpanTokensHelper() {
    }

    /**
     * @return the text between the first two occurrences of token, e.g. "b" for "a##b##c" and
     *         "##"; null when the text holds fewer than two tokens
     */
    public CharSequence getTextBetweenTokens(CharSequence text, String token) {
        if (text == null) {
            return null;
        }
        String s = text.toString();
        int start = s.indexOf(token);
        if (start < 0) {
            return null;
        }
        int end = s.indexOf(token, start + token.length());
        if (end < 0) {
            return null;
        }
        return s.substring(start + token.length(), end);
    }
}
