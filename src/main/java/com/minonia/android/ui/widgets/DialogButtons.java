package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.minonia.common.components.android.uiwidgets.R;

/**
 * Button bar of the app's dialogs. Each button is added the first time its text is set, in the
 * order negative, neutral, positive, and carries the id the dialog's click handler checks.
 */
public class DialogButtons extends LinearLayout {

	private Button mNegative;
	private Button mNeutral;
	private Button mPositive;

	public DialogButtons(Context context) {
		this(context, null);
	}

	public DialogButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
		mPositive = setButton(mPositive, R.id.uiwidgets_dialog_button_positive, text, listener);
	}

	public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
		mNegative = setButton(mNegative, R.id.uiwidgets_dialog_button_negative, text, listener);
	}

	public void setNeutralButton(CharSequence text, View.OnClickListener listener) {
		mNeutral = setButton(mNeutral, R.id.uiwidgets_dialog_button_neutral, text, listener);
	}

	private Button setButton(Button button, int id, CharSequence text, View.OnClickListener listener) {
		if (button == null) {
			button = new Button(getContext());
			button.setId(id);
			addView(button, indexFor(id), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		button.setText(text);
		button.setOnClickListener(listener);
		button.setVisibility(VISIBLE);
		return button;
	}

	/**
	 * Keeps negative, neutral, positive order whichever button is set first.
	 */
	private int indexFor(int id) {
		int index = 0;
		if (id != R.id.uiwidgets_dialog_button_negative && mNegative != null) {
			index++;
		}
		if (id == R.id.uiwidgets_dialog_button_positive && mNeutral != null) {
			index++;
		}
		return index;
	}
}
