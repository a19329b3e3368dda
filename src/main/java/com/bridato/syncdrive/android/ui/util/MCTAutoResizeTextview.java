package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A single-line text view that shrinks its text size until the text fits its width, down to a
 * minimum size.
 */
public class MCTAutoResizeTextview extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float mMaxTextSize;

    public MCTAutoResizeTextview(Context context) {
        super(context);
        init();
    }

    public MCTAutoResizeTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MCTAutoResizeTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            resizeText(w);
        }
    }

    private void resizeText(int viewWidth) {
        // Called from the TextView constructor before init() has run.
        if (mMaxTextSize == 0) {
            return;
        }
        int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence text = getText();
        if (available <= 0 || text == null || text.length() == 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        float size = mMaxTextSize;
        getPaint().setTextSize(size);
        while (size > minSize && getPaint().measureText(text, 0, text.length()) > available) {
            size -= 1f;
            getPaint().setTextSize(size);
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
