package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button of a feedback answer row. The row owns the choice: the button takes no clicks or
 * focus of its own, so a tap on it reaches the row, which checks exactly one answer.
 */
public class MctRadioButton extends AppCompatRadioButton {

    public MctRadioButton(Context context) {
        super(context);
        init();
    }

    public MctRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MctRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(false);
        setFocusable(false);
    }
}
