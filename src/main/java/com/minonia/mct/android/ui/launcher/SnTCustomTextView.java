/*
 * A TextView whose typeface comes from the fontName attribute in its layout XML, resolved through
 * Utils.getAppFont. Views built in code without attributes keep the default typeface.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bridato.syncdrive.android.launcher.R;

public class SnTCustomTextView extends TextView {

    public SnTCustomTextView(Context context) {
        super(context);
    }

    public SnTCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SnTCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Only the two attribute-taking constructors reach this, and a null attribute set skips
     * styling entirely.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = attributes.getString(R.styleable.CustomTextView_fontName);

            // A failed font lookup is only printed and leaves the default typeface; because the
            // catch does not rethrow, the attribute array is still recycled.
            try {
                setTypeface(Utils.getAppFont(getContext(), fontName));
            } catch (Exception e) {
                e.printStackTrace();
            }
            attributes.recycle();
        }
    }

}
