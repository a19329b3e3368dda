/*
 * Button that applies a font named in its XML attributes. The two constructors that take
 * attributes run init after super. init reads the CustomButton fontButton value and asks
 * UiUtils.getAppFont for a cached or newly loaded typeface. The context-only constructor keeps the
 * default font.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.bridato.syncdrive.android.ui.R;

/**
 * Sets up the custom font in the application
 */
public class MCTButtonTextView extends AppCompatButton {

	public MCTButtonTextView(Context context) {
        super(context);
	}

	public MCTButtonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MCTButtonTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}


	private void init(Context context, AttributeSet attrs) {
		// A null attribute set skips the font lookup entirely.
		if ((attrs != null) && (context != null)) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
			final String fontNameButton = a.getString(R.styleable.CustomButton_fontButton);
			try {
				setTypeface(UiUtils.getAppFont(context,fontNameButton));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The TypedArray is recycled even when font loading failed, because the exception is
			// caught above.
			a.recycle();
		}
	}
}
