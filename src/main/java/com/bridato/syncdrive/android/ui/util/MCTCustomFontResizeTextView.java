/*
 * Auto-resizing text view that can switch to a font file named by the CustomTextViewResize
 * fontresize attribute. Only the constructors that receive attributes call init. Unlike the
 * sibling views, it loads the file from the assets directly instead of going through the UiUtils
 * cache, so each view opens its own copy.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bridato.syncdrive.android.ui.R;

public class MCTCustomFontResizeTextView extends MCTAutoResizeTextview {

	public MCTCustomFontResizeTextView(Context context) {
		super(context);
	}

	public MCTCustomFontResizeTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(attrs, context);
	}

	public MCTCustomFontResizeTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

	private void init(AttributeSet attrs,Context context) {
		if ((attrs != null) && (context != null)) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextViewResize);
			final String fontName = a.getString(R.styleable.CustomTextViewResize_fontresize);
			// An absent or empty attribute keeps the inherited typeface.
			if (( ! TextUtils.isEmpty(fontName))) {			
				try {
					// For fontresize "x.ttf" this opens assets/fonts/x.ttf; a file that cannot be
					// opened throws, and the exception is logged here.
					setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/"+fontName));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			a.recycle();
		}
	}
}
