package com.minonia.mct.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.minonia.mct.sdk.R;

/**
 * Same setup as AnimatedOTGView, but it uses AnimatedDropsDrawable with a connector and no cable.
 */
public class AnimatedView extends ImageView {

    private Handler mHandler;

    private int mFrameIntervals;

    private AnimatedDropsDrawable mAnimationObject;

    public AnimatedView(Context context) {
        super(context);
    }

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This methos is for starting animation for the first time. It will draw and restart animation.
     * N.B <code>startAnimation()</code> or <code>stopAnimation()</code> need not be called after calling this method.
     *
     * @param frameInterval The interval of refresing images.
     */
    public void startAnimation(int frameInterval) {
        drawAnimation(frameInterval);
        startAnimation();
    }

    /**
     * This draws the animation frames. If <code>stopAnimation()</code> was called earlier
     * then this method would not start animation. <code>startAnimation()</code> method needs
     * to be called to restart the animation.
     *
     * @param frameInterval The interval of refresing images.
     */
    public void drawAnimation(int frameInterval) {
        // The drawable is set through a main-looper handler, so this may be called off the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        mFrameIntervals = frameInterval;
        initAnimation();
    }

    void initAnimation() {
        Bitmap leftPhone = BitmapFactory.decodeResource(getResources(), R.drawable.mct_transfer_left_phone);
        Bitmap rightPhone = BitmapFactory.decodeResource(getResources(), R.drawable.mct_transfer_right_phone);
        Bitmap connector = BitmapFactory.decodeResource(getResources(), R.drawable.mct_transfer_connector);

        int waterDropsColor = getResources().getColor(R.color.mct_transfer_dots_color);
        float multiplier = getResources().getDisplayMetrics().density;

        // Stop the previous drawable before replacing mAnimationObject.
        if (mAnimationObject != null)
            mAnimationObject.stopAnimation();
        mAnimationObject = new AnimatedDropsDrawable(leftPhone, rightPhone, connector, mFrameIntervals, waterDropsColor, multiplier);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setImageDrawable(mAnimationObject);
            }
        });
    }

    /**
     * This method will start the animation. This need <code>drawAnimation()</code> or <code>startAnimation(intverval)</code> was called to initialise the views.
     * It can be called to restart animation after <code>stopAnimation()</code> to restart animation
     */
    public void startAnimation() {
        if (mAnimationObject != null)
            mAnimationObject.startAnimation();
    }

    /**
     * This will stop the animation after the current frame is drawn.
     * Call <code>startAnimation()</code> to start the animation again
     */
    public void stopAnimation() {
        if (mAnimationObject != null)
            mAnimationObject.stopAnimation();
    }

    public boolean isAnimating() {
        if (mAnimationObject != null)
            return mAnimationObject.isAnimated();
        return false;
    }

    /**
     * Throws NullPointerException if drawAnimation or startAnimation(int) has not been called yet.
     */
    public int getImageHeight() {
        return mAnimationObject.getHeight();
    }
}
