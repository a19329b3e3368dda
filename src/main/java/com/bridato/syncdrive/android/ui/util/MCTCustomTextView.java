/*
 * Text view whose font comes from the CustomTextView fontName attribute. The name is resolved
 * through UiUtils.getAppFont, so repeated names reuse one cached typeface. The context-only
 * constructor never calls init.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bridato.syncdrive.android.ui.R;

/*
 * Sets up the custom font in the application
 */
public class MCTCustomTextView extends AppCompatTextView {

	public MCTCustomTextView(Context context) {
		super(context);
	}

	public MCTCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	public MCTCustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);	
}

	private void init(AttributeSet attrs, Context context) {
		if ((attrs != null) && (context != null)) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
			final String fontName = a.getString(R.styleable.CustomTextView_fontName);
			try {
				// For a null or unloadable name getAppFont returns null, and that null is passed
				// straight to setTypeface.
				setTypeface(UiUtils.getAppFont(context,fontName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Recycling runs even when font loading failed, since the exception is caught above.
			a.recycle();
 
		}
	}
}
