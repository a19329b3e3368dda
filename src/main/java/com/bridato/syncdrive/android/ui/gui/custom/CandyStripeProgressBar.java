package com.bridato.syncdrive.android.ui.gui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar whose filled part is drawn with diagonal stripes.
 */
public class CandyStripeProgressBar extends View {

    private static final int STRIPE_COLOR = Color.argb(0x40, 0xff, 0xff, 0xff);

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStripe = new Path();
    private int mMaxProgress = 100;
    private int mProgress = 0;

    public CandyStripeProgressBar(Context context) {
        this(context, null);
    }

    public CandyStripeProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CandyStripeProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTrackPaint.setColor(Color.LTGRAY);
        mBarPaint.setColor(Color.rgb(0x00, 0x99, 0xcc));
        mStripePaint.setColor(STRIPE_COLOR);
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        if (mProgress > mMaxProgress) {
            mProgress = mMaxProgress;
        }
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Values are kept within 0 and the maximum.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMaxProgress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        canvas.drawRect(left, top, left + width, top + height, mTrackPaint);
        if (mMaxProgress <= 0 || mProgress <= 0) {
            return;
        }
        float filled = width * ((float) mProgress / mMaxProgress);
        canvas.drawRect(left, top, left + filled, top + height, mBarPaint);
        canvas.save();
        canvas.clipRect(left, top, left + filled, top + height);
        // Stripes as wide as the bar is high, leaning right, one every two heights.
        for (float x = left - height; x < left + filled; x += 2 * height) {
            mStripe.reset();
            mStripe.moveTo(x, top + height);
            mStripe.lineTo(x + height, top);
            mStripe.lineTo(x + 2 * height, top);
            mStripe.lineTo(x + height, top + height);
            mStripe.close();
            canvas.drawPath(mStripe, mStripePaint);
        }
        canvas.restore();
    }
}
