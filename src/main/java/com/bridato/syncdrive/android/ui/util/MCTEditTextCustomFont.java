/*
 * Edit field that takes its font from the CustomEditText fontCustomEditText attribute via
 * UiUtils.getAppFont. It shares that font cache with the other custom views. Only the constructors
 * that take attributes apply the font.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.bridato.syncdrive.android.ui.R;

/*
 * Sets up the custom font in the application
 */
public class MCTEditTextCustomFont extends AppCompatEditText {

	public MCTEditTextCustomFont(Context context) {
		super(context);
	}

	public MCTEditTextCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	public MCTEditTextCustomFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}


	private void init(AttributeSet attrs, Context context) {
		if ((attrs != null) && (context != null)) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
			final String fontNameEditText = a.getString(R.styleable.CustomEditText_fontCustomEditText);
			try {
				// getAppFont returns null for a null or unloadable name, and that null is passed
				// on to setTypeface.
				setTypeface(UiUtils.getAppFont(context,fontNameEditText));
			} catch (Exception e) {
				e.printStackTrace();
			}
			a.recycle();
		}
	}
}
