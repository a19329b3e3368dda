/*
 * A ListView that measures its height against a very large AT_MOST limit, whatever height limit
 * its parent passes in.
 */
package com.minonia.mct.android.ui.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

public class SNTListView extends ListView {
    public SNTListView(Context context) {
        super(context);
    }

    public SNTListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SNTListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SNTListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 4 is 134217727, far above any screen height, so ListView measures
        // all its rows and reports their total height rather than a scrolling window; the width
        // spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 4, MeasureSpec.AT_MOST));
    }
}
