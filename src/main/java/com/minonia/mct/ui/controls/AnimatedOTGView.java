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
 * ImageView that shows an AnimatedOTGDropsDrawable built from the SDK's OTG drawables, with its
 * sizes scaled by the screen density.
 */
public class AnimatedOTGView extends ImageView {

    private Handler mHandler;

    private int mFrameIntervals;

    private AnimatedOTGDropsDrawable mAnimationObject;

    public AnimatedOTGView(Context context) {
        super(context);
    }

    public AnimatedOTGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedOTGView(Context context, AttributeSet attrs, int defStyle) {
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
        // thread; the drawable shows up a little later.
        mHandler = new Handler(Looper.getMainLooper());
        mFrameIntervals = frameInterval;
        initAnimation();
    }

    void initAnimation() {
        // decodeResource scales the bitmaps for the device density, and the drawable scales its
        // offsets by the same density.
        Bitmap leftPhone = BitmapFactory.decodeResource(getResources(), R.drawable.mct_transfer_left_phone);
        Bitmap rightPhone = BitmapFactory.decodeResource(getResources(), R.drawable.mct_transfer_right_phone);
        Bitmap connector = BitmapFactory.decodeResource(getResources(), R.drawable.mct_otg_transfer_lock);
        Bitmap otgCable = BitmapFactory.decodeResource(getResources(), R.drawable.mct_otg_transfer_o_t_g_cable);

        int waterDropsColor = getResources().getColor(R.color.mct_transfer_dots_color);
        float multiplier = getResources().getDisplayMetrics().density;

        // Each call stops the previous drawable before replacing it, so its handler stops posting
        // redraws.
        if (mAnimationObject != null)
            mAnimationObject.stopAnimation();
        mAnimationObject = new AnimatedOTGDropsDrawable(leftPhone, rightPhone, connector, otgCable, mFrameIntervals, waterDropsColor, multiplier);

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

    /**
     * Gives false before drawAnimation has been called.
     */
    public boolean isAnimating() {
        if (mAnimationObject != null)
            return mAnimationObject.isAnimated();
        return false;
    }
}
