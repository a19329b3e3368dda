package com.bridato.syncdrive.android.ui.p2p.activities;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for a text with one tappable spot (a link or an inline icon): a tap released on
 * that spot calls onClick(); taps elsewhere in the text do nothing.
 */
public abstract class SingleLinkClickMovementMethod extends LinkMovementMethod {

    protected abstract void onClick();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(widget, buffer, event);
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        if (buffer.getSpans(offset, offset, ImageSpan.class).length > 0
                || buffer.getSpans(offset, offset, ClickableSpan.class).length > 0) {
            onClick();
            return true;
        }
        return false;
    }
}
