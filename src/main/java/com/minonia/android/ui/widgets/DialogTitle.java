package com.minonia.android.ui.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Title of the app's dialogs: at most two lines; a title that still doesn't fit is shown once
 * more in a smaller size before it is ellipsized.
 */
public class DialogTitle extends TextView {

	private static final int MAX_LINES = 2;
	private static final float SMALLER = 0.85f;

	private boolean mShrunk;

	public DialogTitle(Context context) {
		this(context, null);
	}

	public DialogTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(MAX_LINES);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Layout layout = getLayout();
		if (!mShrunk && layout != null && layout.getLineCount() > 0
				&& layout.getEllipsisCount(layout.getLineCount() - 1) > 0) {
			mShrunk = true;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * SMALLER);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
