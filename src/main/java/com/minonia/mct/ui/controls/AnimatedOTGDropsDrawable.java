/*
 * Draws a looping transfer animation. Coloured dots pulse on a left phone bitmap, travel right
 * toward a right phone, then swell and fade there, with a white mask, the connector, both phones
 * and a cable drawn over them. The constructor measures each phone's inner width from its pixels.
 * The first draw lays out every destination rectangle from the bounds, and each draw advances a
 * frame counter that pipeRenderingMovingDots uses to pick the phase. startAnimation posts a
 * delayed invalidateSelf on the main looper, and each draw reposts it while the run flag is set,
 * so frames continue until stopAnimation clears the flag.
 */
package com.minonia.mct.ui.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class AnimatedOTGDropsDrawable extends Drawable {
    private Paint mDotPaint;
    private Paint mClearPaint;

    private boolean mRunAnimation;
    private Bitmap mLeftPhone;
    private Bitmap mRightPhone;
    private Bitmap mConnector;
    private Bitmap mOTGCable;

    private int mDotColor;

    /**
     * Delay in milliseconds before each posted invalidateSelf, used by both postDelayed calls.
     */
    private int mInterval;

    private int mConnectorTop = -1; // for keeping the same position of connector once calculated

    private int mConnectorLeft = -1; // for keeping the same position of connector once calculated

    /**
     * Set once the first draw has laid out the rectangles; setUpStaticRects never runs again, so
     * later bound changes do not move anything.
     */
    private boolean mAlreadySetUp = false;

    /**
     * Frame count at which a left moving dot first passed the right phone's centre, with 0 meaning
     * not yet; the reset on frame 57 leaves it as it is.
     */
    private int mFirstAttemptedValue = 0;


    /**
     * Twice the run of transparent or white pixels right of each phone bitmap's centre; after
     * setUpInnerWidths both hold the larger value, which sets how far moving dots step per frame.
     */
    private int mLeftInnerWidth;
    private int mRightInnerWidth;

    /**
     * Radius of the pulsing centre dot, carried across phases: it grows on the left phone, keeps
     * its value when it moves to the right phone at frame 30, grows there, then shrinks, and is
     * reset to 0 on frame 57.
     */
    private float mCurrentCircleRadius = 0f;

    /**
     * Dots spawned so far this cycle on each side; the count makes each new left dot smaller and
     * each new right dot larger.
     */
    private int mLeftRepeatCount = 0;
    private int mRightRepeatCount = 0;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Scale for every pixel offset and radius step; the views pass the display density.
     */
    private float mMultiplier = 1;

    public AnimatedOTGDropsDrawable(Bitmap leftPhone, Bitmap rightPhone, Bitmap connector, Bitmap otgCable,
                                    int interval, int dotColor, float multiplier) {
        mLeftPhone = leftPhone;
        mRightPhone = rightPhone;
        mConnector = connector;
        mOTGCable = otgCable;

        mInterval = interval;
        mDotColor = dotColor;
        mMultiplier = multiplier;

        mDotPaint = new Paint();
        mDotPaint.setColor(mDotColor);
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setDither(true);
        mDotPaint.setAntiAlias(true);

        mClearPaint = new Paint();
        mClearPaint.setColor(Color.WHITE);

        setUpInnerWidths();
    }

    private Runnable mRedrawRunnable = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    /**
     * Posts only the first redraw; each later frame is scheduled by draw while mRunAnimation stays
     * true.
     */
    public void startAnimation() {
        mRunAnimation = true;
        mHandler.postDelayed(mRedrawRunnable, mInterval);
    }

    /**
     * Only clears the flag, so a redraw already posted still runs once, and that draw posts no
     * further one.
     */
    public void stopAnimation() {
        mRunAnimation = false;
    }

    public boolean isAnimated() {
        return mRunAnimation;
    }

    /**
     * Frame number within the cycle, 1 to 57 after the increment in draw; frame 57 sets it back to
     * 0.
     */
    private int mCount;

    @Override
    public void draw(Canvas canvas) {
        if (!mAlreadySetUp) {
            setUpStaticRects();
            mAlreadySetUp = true;
        }

        mCount++;

        // Dots are drawn first so the mask, connector, phones and cable painted afterwards cover
        // them.
        pipeRenderingMovingDots(canvas);

        // mSrcRect is reused for every bitmap: left and top stay 0 and right and bottom are set to
        // the full bitmap size, so each whole bitmap is scaled into its destination rectangle.
        mSrcRect.left = mSrcRect.top = 0;

        // draw Connector
        mSrcRect.right = mConnector.getWidth();
        mSrcRect.bottom = mConnector.getHeight();
        canvas.drawRect(mDstMaskRect, mClearPaint); // this will create the effect of source dots is passing under the lock (connector)
        canvas.drawBitmap(mConnector, mSrcRect, mDstConnectorRect, null);

        // draw Left Phone
        mSrcRect.right = mLeftPhone.getWidth();
        mSrcRect.bottom = mLeftPhone.getHeight();
        canvas.drawBitmap(mLeftPhone, mSrcRect, mDstLeftRect, null);

        // draw Right Phone
        mSrcRect.right = mRightPhone.getWidth();
        mSrcRect.bottom = mRightPhone.getHeight();
        canvas.drawBitmap(mRightPhone, mSrcRect, mDstRightRect, null);

        // draw OTG Cable
        mSrcRect.right = mOTGCable.getWidth();
        mSrcRect.bottom = mOTGCable.getHeight();
        canvas.drawBitmap(mOTGCable, mSrcRect, mDstOTGCableRect, null);

        // Each draw schedules the next one while the flag is set, so frames arrive about mInterval
        // apart.
        if (mRunAnimation) {
            mHandler.postDelayed(mRedrawRunnable, mInterval);
        }
    }

    /**
     * Only one left oval exists at a time because mDstLeftOval is reused. On frames where mCount -
     * firstTime is a multiple of repeatEvery, a new oval is spawned at the left phone's centre. On
     * other frames the current oval moves right and shrinks by widthPercentage and
     * heightPercentage.
     */
    private void renderLeftMovingDots(Canvas canvas, int firstTime, int repeatEvery, int startingDot, float widthPercentage, float heightPercentage) {
        if (((mCount - firstTime) % repeatEvery) == 0) {
            // Each spawn is 10% of startingDot smaller: with startingDot 33 (16.5 at density 2),
            // count 0 gives 33 and count 1 gives (int) 29.7 = 29.
            int leftRadius = (int) (startingDot * (1f - ((float) mLeftRepeatCount / 10f)));
            mLeftRepeatCount++;

            float circularWidth = leftRadius * 2;

            mDstLeftOval.left = mDstLeftRect.centerX() - leftRadius;
            mDstLeftOval.right = mDstLeftOval.left + circularWidth;
            mDstLeftOval.top = mDstLeftRect.centerY() - (leftRadius * 0.9f);
            mDstLeftOval.bottom = mDstLeftOval.top + circularWidth * 0.9f;
        } else {
            float circularHeight = Math.abs(mDstLeftOval.height()) / 2;
            float circularWidth = Math.abs(mDstLeftOval.width());
            // The step is the inner width divided by (repeatEvery - 1.5) * 2: with repeatEvery 4
            // and an inner width of 80, the oval moves 80 / 5 = 16 pixels per frame.
            mDstLeftOval.left = (float) (mDstLeftOval.left + ((float) mLeftInnerWidth / ((repeatEvery - 1.5) * 2)));
            mDstLeftOval.top = mDstLeftRect.centerY() - (circularHeight * heightPercentage);
            mDstLeftOval.right = mDstLeftOval.left + (circularWidth * widthPercentage);
            mDstLeftOval.bottom = mDstLeftOval.top + (circularHeight * 2 * heightPercentage);
        }

        if (mDstLeftOval.centerX() < mDstRightRect.centerX()) {
            // a freshly spawned dot is not drawn in its first frame
            if (mLeftRepeatCount <= 0 || ((mCount - firstTime) % repeatEvery) != 0) {
                canvas.drawOval(mDstLeftOval, mDotPaint);
            }
        } else {
            // Once a dot passes the right phone's centre, a fixed circle is drawn there instead,
            // sized from the first frame this happened.
            if (mFirstAttemptedValue == 0) {
                mFirstAttemptedValue = mCount;
            }
            // Example: a first crossing on frame 20 gives (28 - 20) * 1.3 = 10.4 pixels, with no
            // mMultiplier scaling.
            float radius = (28 - mFirstAttemptedValue) * 1.3f;
            canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), radius, mDotPaint);
        }
    }

    /**
     * Mirrors the left side for the right phone. New dots start on the left edge of the inner area
     * and each spawn is larger than the last. Each dot then steps right and shrinks, and is drawn
     * only until its centre passes the phone's centre.
     */
    private void renderRightMovingDots(Canvas canvas, int firstTime, int repeatEvery, int startingDot, float widthPercentage, float heightPercentage) {
        if (((mCount - firstTime) % repeatEvery) == 0) {
            // Each spawn is 5% of startingDot larger: with startingDot 19, count 0 gives 19 and
            // count 2 gives (int) 20.9 = 20.
            int rightRadius = (int) (startingDot * (1 + (float) mRightRepeatCount / 20f));
            mRightRepeatCount++;

            float circularWidth = rightRadius * 2;

            // Centres the new oval on the inner area's left edge, half the shared inner width left
            // of the phone's centre.
            mDstRightOval.left = mDstRightRect.centerX() - mRightInnerWidth / 2 - rightRadius;
            mDstRightOval.right = mDstRightOval.left + circularWidth;
            mDstRightOval.top = mDstRightRect.centerY() - (rightRadius * 0.9f);
            mDstRightOval.bottom = mDstRightOval.top + circularWidth * 0.9f;
        } else {
            float circularHeight = Math.abs(mDstRightOval.height()) / 2;
            float circularWidth = Math.abs(mDstRightOval.width());

            // With repeatEvery 5 the step is the inner width / 7, for example 80 / 7 ≈ 11.4 pixels
            // per frame.
            mDstRightOval.left = (float) (mDstRightOval.left + ((float) mRightInnerWidth / ((repeatEvery - 1.5) * 2)));
            mDstRightOval.top = mDstRightRect.centerY() - (circularHeight * heightPercentage);
            mDstRightOval.right = mDstRightOval.left + (circularWidth * widthPercentage);
            mDstRightOval.bottom = mDstRightOval.top + (circularHeight * 2 * heightPercentage);
        }

        // dots past the centre of the right phone are not drawn
        if (mDstRightOval.centerX() <= mDstRightRect.centerX()) {
            canvas.drawOval(mDstRightOval, mDotPaint);
        }
    }

    private void pipeRenderingMovingDots(Canvas canvas) {
        // One 57-frame cycle runs as follows. Frames 1-8: the left centre dot grows. Frame 9: it
        // shrinks once. Frames 10-26: it eases down, left dots spawn on frames 10, 14, 18, 22 and
        // 26, and right dots spawn every 5 frames from 22. Frames 27-42: left dots run only
        // through frame 30, and the centre dot is drawn on the right phone, growing from frame 30.
        // Frames 43-48: it grows. Frames 49-56: it shrinks. Frame 57: everything resets without
        // drawing.
        if (mCount <= 8) {
            // left dot
            mCurrentCircleRadius = (float) (mCurrentCircleRadius + (1.7 * mMultiplier));
            canvas.drawCircle(mDstLeftRect.centerX(), mDstLeftRect.centerY(), mCurrentCircleRadius, mDotPaint);
        } else if (mCount == 9) {
            // left erasing dot
            mCurrentCircleRadius = (float) (mCurrentCircleRadius - (1.7 * mMultiplier));
            canvas.drawCircle(mDstLeftRect.centerX(), mDstLeftRect.centerY(), mCurrentCircleRadius, mDotPaint);
        } else if (mCount <= 26) {
            // The radius shrinks only while above 12 pixels: at density 2 it falls by 1.4 per
            // frame from 23.8 to about 11.2 and then stays there.
            if (mCurrentCircleRadius > 12f) {
                mCurrentCircleRadius = (float) (mCurrentCircleRadius - (0.7 * mMultiplier));
            }

            // left moving dots
            renderLeftMovingDots(canvas, 10, 4, (int) (16.5 * mMultiplier), 0.95f, 0.9f);
            canvas.drawCircle(mDstLeftRect.centerX(), mDstLeftRect.centerY(), mCurrentCircleRadius, mDotPaint);

            if (mCount >= 22) {
                // right moving dots
                renderRightMovingDots(canvas, 22, 5, (int) (9.5 * mMultiplier), 0.95f, 0.9f);
            }
        } else if (mCount <= 42) {
            if (mCount <= 30) {
                renderLeftMovingDots(canvas, 10, 4, (int) (9.5 * mMultiplier), 0.95f, 0.9f);
            }
            renderRightMovingDots(canvas, 22, 5, (int) (9.5 * mMultiplier), 0.95f, 0.9f);

            // The centre dot keeps the radius it had at the end of the left phase and grows by
            // 0.48 * mMultiplier per frame on the right phone.
            if (mCount >= 30) {
                mCurrentCircleRadius = (float) (mCurrentCircleRadius + (0.48 * mMultiplier));
            }
            canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), mCurrentCircleRadius, mDotPaint);
        } else if (mCount <= 48) {
            // showing inflating right drops
            mCurrentCircleRadius = (float) (mCurrentCircleRadius + (0.48 * mMultiplier));
            canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), mCurrentCircleRadius, mDotPaint);
        } else if (mCount <= 56) {
            // showing erasing right drops
            mCurrentCircleRadius = (float) (mCurrentCircleRadius - (1.7 * mMultiplier));
            canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), mCurrentCircleRadius, mDotPaint);
        } else if (mCount == 57) {
            // Returns every per-cycle value to its start so the next draw begins at frame 1;
            // zeroed ovals are rebuilt on the next spawn.
            mLeftRepeatCount = 0;
            mRightRepeatCount = 0;
            mCurrentCircleRadius = 0f;
            mCount = 0;
            mDstLeftOval.top = 0f;
            mDstLeftOval.left = 0f;
            mDstLeftOval.bottom = 0f;
            mDstLeftOval.right = 0f;

            mDstRightOval.top = 0f;
            mDstRightOval.left = 0f;
            mDstRightOval.bottom = 0f;
            mDstRightOval.right = 0f;
        }
    }

    private Rect mSrcRect = new Rect();
    private Rect mDstLeftRect = new Rect();
    private RectF mDstLeftOval = new RectF();

    private Rect mDstRightRect = new Rect();
    private RectF mDstRightOval = new RectF();

    private Rect mDstConnectorRect = new Rect();
    private Rect mDstOTGCableRect = new Rect();


    /**
     * This is a rectangle just to hide the dots that are passing under the connector
     */
    private Rect mDstMaskRect = new Rect();


    /**
     * Positions are computed from 0 using only the bounds' width and height, except that the phone
     * tops also add bounds.top.
     */
    private void setUpStaticRects() {
        // initialise the rectangle of the connector image
        copyBounds(mDstConnectorRect);
        mConnectorLeft = (mDstConnectorRect.right - mDstConnectorRect.left) / 2 - mConnector.getWidth() / 2;
        // Centres the connector and lifts it 60 * mMultiplier: with 1000x600 bounds, density 2 and
        // a 100x80 connector, left is 500 - 50 = 450 and top is 300 - 40 - 120 = 140.
        mConnectorTop = (mDstConnectorRect.bottom - mDstConnectorRect.top) / 2 - mConnector.getHeight() / 2 - (int) (60 * mMultiplier);
        mDstConnectorRect.top = mConnectorTop;
        mDstConnectorRect.left = mConnectorLeft;
        mDstConnectorRect.right = mDstConnectorRect.left + mConnector.getWidth();
        mDstConnectorRect.bottom = mDstConnectorRect.top + mConnector.getHeight();

        // The mask covers the connector's height and extends 12.2 * mMultiplier past each side of
        // it.
        mDstMaskRect.set((int) (mConnectorLeft - 12.2 * mMultiplier), mConnectorTop, (int) (mDstConnectorRect.right + 12.2 * mMultiplier), mDstConnectorRect.bottom);

        copyBounds(mDstLeftRect);
        // Centres the phone vertically and lifts it like the connector: a 300-tall phone in
        // 600-tall bounds at density 2 gets top 150 - 120 = 30.
        mDstLeftRect.top += (Math.abs(mDstLeftRect.height()) - Math.abs(mLeftPhone.getHeight())) / 2 - (int) (60 * mMultiplier);
        mDstLeftRect.left = (int) (mConnectorLeft - Math.abs(mLeftPhone.getWidth()) - 15 * mMultiplier);
        mDstLeftRect.right = mDstLeftRect.left + Math.abs(mLeftPhone.getWidth());
        mDstLeftRect.bottom = mDstLeftRect.top + Math.abs(mLeftPhone.getHeight());

        copyBounds(mDstRightRect);
        mDstRightRect.top += (Math.abs(mDstRightRect.height()) - Math.abs(mRightPhone.getHeight())) / 2 - (int) (60 * mMultiplier);
        // The right phone starts 14 * mMultiplier past the connector's right edge, for example 450
        // + 100 + 28 = 578.
        mDstRightRect.left = (int) (mConnectorLeft + Math.abs((mConnector.getWidth() + (14 * mMultiplier))));
        mDstRightRect.right = mDstRightRect.left + Math.abs(mRightPhone.getWidth());
        mDstRightRect.bottom = mDstRightRect.top + Math.abs(mRightPhone.getHeight());

        // for OTG cable
        copyBounds(mDstOTGCableRect);
        // The cable sits under the left phone and spans from just left of its centre to just right
        // of the right phone's centre, so its bitmap is stretched to that width.
        mDstOTGCableRect.top = mDstLeftRect.bottom;
        mDstOTGCableRect.left = mDstLeftRect.left + (Math.abs(mLeftPhone.getWidth()) / 2) - (int) (3 * mMultiplier);
        mDstOTGCableRect.right = mDstRightRect.left + (Math.abs(mRightPhone.getWidth()) / 2) + (int) (9 * mMultiplier);
        mDstOTGCableRect.bottom = mDstOTGCableRect.top + Math.abs(mOTGCable.getHeight());
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    /**
     * Walks right from each phone bitmap's centre pixel, counting transparent or white pixels
     * until another colour appears, and doubles the count, so 40 pixels gives 80. Both widths then
     * take the larger value, so dots on either side step the same distance.
     */
    private void setUpInnerWidths() {
        int x = mLeftPhone.getWidth() / 2;
        int y = mLeftPhone.getHeight() / 2;

        int pixel;

        while (true) {
            pixel = mLeftPhone.getPixel(x, y);
            if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
                // that means we have not reached the inner radius
                x++;
                mLeftInnerWidth++;
            } else {
                // that means we have reached the inner radius
                mLeftInnerWidth *= 2;
                break;
            }
        }

        x = mRightPhone.getWidth() / 2;
        y = mRightPhone.getHeight() / 2;

        while (true) {
            pixel = mRightPhone.getPixel(x, y);
            if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
                // that means we have not reached the inner radius
                x++;
                mRightInnerWidth++;
            } else {
                // that means we have reached the inner radius
                mRightInnerWidth *= 2;
                break;
            }
        }

        if (mRightInnerWidth > mLeftInnerWidth) {
            mLeftInnerWidth = mRightInnerWidth;
        } else {
            mRightInnerWidth = mLeftInnerWidth;
        }
    }
}
