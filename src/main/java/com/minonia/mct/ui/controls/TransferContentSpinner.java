/*
 * A Spinner that shows labels from one array resource and pairs them by index with integers from a
 * second array resource. initAdapter loads both arrays, and getSelectedItemValue returns the
 * integer for the selected label.
 */
package com.minonia.mct.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class TransferContentSpinner extends Spinner {
    private int[] mLastDays;

    public TransferContentSpinner(Context context) {
        super(context);
    }

    public TransferContentSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferContentSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before getSelectedItemValue, and the two arrays must list their entries in the same
     * order.
     */
    public void initAdapter(Context context, int commaSeparatedStringsArrayId, int commaSeparatedDaysArrayId) {
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(context, commaSeparatedStringsArrayId, android.R.layout.simple_spinner_item);

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.setAdapter(arrayAdapter);

        TypedArray typedArray = getResources().obtainTypedArray(commaSeparatedDaysArrayId);
        mLastDays = new int[typedArray.length()];

        for (int i = 0; i < mLastDays.length; i++) {
            // -1 is returned for an entry with no value.
            mLastDays[i] = typedArray.getInt(i, -1);
        }

        // The TypedArray must not be read after recycling; its values were already copied into
        // mLastDays.
        typedArray.recycle();
    }

    public int getSelectedItemValue() {
        return mLastDays[getSelectedItemPosition()];
    }
}
