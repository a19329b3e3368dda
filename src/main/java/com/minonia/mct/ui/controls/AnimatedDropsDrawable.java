/*
 * Draws two phone bitmaps joined by a connector bitmap, with filled dots that swell in the left
 * phone, travel across and then grow and shrink in the right phone. Each draw call advances the
 * frame counter mCount, and pipeRenderingMovingDots chooses the phase from that counter, resetting
 * the cycle at frame 57. startAnimation posts a delayed invalidate on the main looper, and every
 * draw posts another while mRunAnimation is set, so redrawing continues as a self-repeating chain.
 * Phone inner widths come from a pixel scan in the constructor, and layout rectangles are computed
 * from the bounds on the first draw.
 */
package com.minonia.mct.ui.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class AnimatedDropsDrawable extends Drawable {
	
	/**
	 * Bound to the main looper, so invalidateSelf always runs on the UI thread whichever thread
	 * starts the animation.
	 */
	private Handler mHandler;
	
	private Bitmap mLeftPhone;
	private Bitmap mRightPhone;
	private Bitmap mConnector;
	
	private int mInterval;
	private boolean mRunAnimation;
	
	private Paint mDotPaint;
	private int mDotColor;
	private int mConnectorLeft = -1;
	private int mConnectorTop = -1;
	/**
	 * Set on the first draw; rectangles are not recomputed later, even if the bounds change.
	 */
	private boolean mAlreadySetUp = false;
	private int mLeftInnerWidth;
	private int mRightInnerWidth;
	/**
	 * Frame at which a left dot first passed the right phone centre. The reset at frame 57 does
	 * not clear it, so later cycles reuse the first recorded value.
	 */
	private int mFirstAttemptedValue = 0;
	/**
	 * Radius of the dot currently shown in the left or right phone, carried from one phase to the
	 * next.
	 */
	private float mCurrentCircleRadius = 0;
	private int mLeftRepeatCount = 0;
	private int mRightRepeatCount = 0;
	private float mMultiplier = 1;
	private int height = 0;

	
	private Rect mSrcRect = new Rect();
	private Rect mDstLeftRect = new Rect();
	private RectF mDstLeftOval = new RectF();
	private Rect mDstRightRect = new Rect();
	private RectF mDstRightOval = new RectF();
	private Rect mDstConnectorRect = new Rect();
	private Rect mDstMaskRect = new Rect();
	private Paint mClearPaint;
	
	/**
	 * Invalidating triggers draw, and draw posts this runnable again, which keeps the animation
	 * running.
	 */
	private Runnable mRedrawRunnable = new Runnable() {
		
		@Override
		public void run() {
			invalidateSelf();
		}
	};
	
	private int mCount;
	
	public AnimatedDropsDrawable(Bitmap leftPhone, Bitmap rightPhone, Bitmap connector, int interval, int dotColor, float multiplier) {
		mHandler = new Handler(Looper.getMainLooper());
		mLeftPhone = leftPhone;
		mRightPhone = rightPhone;
		mConnector = connector;
		mInterval = interval;
		mDotColor = dotColor;
		mMultiplier = multiplier;
		
		mDotPaint = new Paint();
		mDotPaint.setColor(mDotColor);
		mDotPaint.setStyle(Paint.Style.FILL);
		mDotPaint.setDither(true);
		mDotPaint.setAntiAlias(true);
		
		mClearPaint = new Paint();
		// Opaque white is painted over the mask rectangle before the connector, hiding dots that
		// fall in the gap around it.
		mClearPaint.setColor(0xFFFFFFFF);
		
		// Must follow the bitmap assignments because it reads their pixels.
		setUpInnerWidths();
		
		height = rightPhone.getHeight() + connector.getHeight();
	}

	/**
	 * Alpha and colour filter requests have no effect on what draw renders.
	 */
	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		
	}

	@Override
	public int getOpacity()
	{		
		return PixelFormat.UNKNOWN;
	}
	
	public void startAnimation() {
		mRunAnimation = true;
		mHandler.postDelayed(mRedrawRunnable, mInterval);
	}
	
	/**
	 * Only clears the flag: a runnable already posted still fires once, and the draw it causes
	 * posts no further frame.
	 */
	public void stopAnimation() {
		mRunAnimation = false;
	}
	
	public boolean isAnimated() {
		return mRunAnimation;
	}

	@Override
	public void draw(Canvas canvas) {
		// The first draw reads the current bounds to place the connector, mask and phones.
		if (!mAlreadySetUp) {
			setUpStaticRects();
			mAlreadySetUp = true;
		}
		
		// Incremented before rendering, so the first frame of each cycle is frame 1.
		mCount ++;
		
		// Dots are drawn first so the mask, connector and phone bitmaps painted afterwards cover
		// them where those pixels are opaque.
		pipeRenderingMovingDots(canvas);
		
		
		// mSrcRect is reused for each bitmap, always covering the whole bitmap.
		mSrcRect.top = 0;
		mSrcRect.left = 0;
		
		mSrcRect.right = mConnector.getWidth();
		mSrcRect.bottom = mConnector.getHeight();
		
		canvas.drawRect(mDstMaskRect, mClearPaint);
		canvas.drawBitmap(mConnector, mSrcRect, mDstConnectorRect, null);
		
		mSrcRect.right = mLeftPhone.getWidth();
		mSrcRect.bottom = mLeftPhone.getHeight();
		
		canvas.drawBitmap(mLeftPhone, mSrcRect, mDstLeftRect, null);
		
		mSrcRect.right = mRightPhone.getWidth();
		mSrcRect.bottom = mRightPhone.getHeight();
		
		canvas.drawBitmap(mRightPhone, mSrcRect, mDstRightRect, null);
		
		if (mRunAnimation) {
			mHandler.postDelayed(mRedrawRunnable, mInterval);
		}
	}
	
	/**
	 * Every startFrameCount frames from syncFrameCount, a new oval is placed at the left phone
	 * centre. On the frames between, it moves right by mLeftInnerWidth / ((startFrameCount - 1.5)
	 * * 2) while its width is scaled by x and its height by y; with startFrameCount 4 and an inner
	 * width of 100, that step is 20 pixels.
	 */
	private void renderLeftMovingDots(Canvas canvas, int syncFrameCount, int startFrameCount, int leftWidth, float x, float y) {
		int diff = (mCount - syncFrameCount) % startFrameCount;
		if (diff == 0) {
			// Each repeat shrinks the dot by a tenth: leftWidth 16 at the second repeat gives 16 *
			// 0.8 = 12 after truncation, and the oval spans twice that.
			int dotDiameter = (int) (leftWidth * (1 - mLeftRepeatCount / 10f));
			mLeftRepeatCount ++;
			mDstLeftOval.left = mDstLeftRect.centerX() - dotDiameter;
			mDstLeftOval.right = mDstLeftOval.left + (2 * dotDiameter);
			
			mDstLeftOval.top = mDstLeftRect.centerY() - dotDiameter * 0.9f;
			mDstLeftOval.bottom = mDstLeftOval.top + (2 * dotDiameter) * 0.9f;

		}
		else {
			float rectHeight = Math.abs(mDstLeftOval.height()) / 2f;
			float rectWidth = Math.abs(mDstLeftOval.width());

			mDstLeftOval.left = (float) (mDstLeftOval.left + (float) mLeftInnerWidth / ((startFrameCount - 1.5) * 2));
			
			mDstLeftOval.top = mDstLeftRect.centerY() - rectHeight * y;
			mDstLeftOval.right = mDstLeftOval.left + (rectWidth * x);
			
			mDstLeftOval.bottom = mDstLeftOval.top + (2 * rectHeight) * y;

		}
		if (mDstLeftOval.centerX() < mDstRightRect.centerX()) 
		{
			// On a start frame the repeat count has just been incremented, so a freshly placed
			// oval is first drawn on the following frame.
			if (mLeftRepeatCount <= 0 || (mCount - syncFrameCount) % startFrameCount != 0) 
			{		
				canvas.drawOval(mDstLeftOval, mDotPaint);
			}
		}
		else {
			if (mFirstAttemptedValue == 0) {
				mFirstAttemptedValue = mCount;
			}
			// Once a dot reaches the right phone, a circle is drawn there instead; a first arrival
			// at frame 20 gives radius 1.3 * 8 = 10.4.
			canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), 1.3f * (28 - mFirstAttemptedValue), mDotPaint);
		}
	}

	/**
	 * Mirrors the left dots, but each new oval starts half the inner width left of the right phone
	 * centre, grows by a twentieth per repeat, and is drawn only until its centre passes the right
	 * phone centre.
	 */
	private void renderRightMovingDots(Canvas canvas, int syncFrameCount, int startFrameCount, int rightWidth, float x, float y) {
		int diff = (mCount - syncFrameCount) % startFrameCount;
		if (diff == 0) {
			
			int dotDiameter = (int) (rightWidth * (1 + mRightRepeatCount / 20f));
			mRightRepeatCount ++;
			
			mDstRightOval.left = mDstRightRect.centerX() - (mRightInnerWidth / 2) - dotDiameter;
			mDstRightOval.right = mDstRightOval.left + (2 * dotDiameter);
			
			mDstRightOval.top = mDstRightRect.centerY() - dotDiameter * 0.9f;
			mDstRightOval.bottom = mDstRightOval.top + (2 * dotDiameter) * 0.9f;
		}
		else {
			float rectHeight = Math.abs(mDstRightOval.height()) / 2f;
			float rectWidth = Math.abs(mDstRightOval.width());

			mDstRightOval.left = (float) (mDstRightOval.left + (float) mRightInnerWidth / ((startFrameCount - 1.5) * 2));
			
			mDstRightOval.top = mDstRightRect.centerY() - rectHeight * y;
			mDstRightOval.right = mDstRightOval.left + (rectWidth * x);
			
			mDstRightOval.bottom = mDstRightOval.top + (2 * rectHeight) * y;
		}
		if (mDstRightOval.centerX() <= mDstRightRect.centerX()) {
			canvas.drawOval(mDstRightOval, mDotPaint);

		}
	}

	/**
	 * Phases by frame: 1-8 grow the left circle, 9 shrinks it once, 10-26 run the left dots (from
	 * frame 22 also the right dots), 27-42 move dots into the right phone, 43-48 grow the right
	 * circle, 49-56 shrink it, and 57 resets without drawing. With multiplier 1 the radius is 13.6
	 * after frame 8 and 11.9 after frame 9, so the shrink at 10-26 never applies. It then grows by
	 * 0.48 per frame over frames 30-48 to 21.02, and falls to 7.42 by frame 56.
	 */
	private void pipeRenderingMovingDots(Canvas canvas) {
		int value = mCount;
		if (value <= 8) {
			mCurrentCircleRadius += 1.7 * mMultiplier;
			canvas.drawCircle(mDstLeftRect.centerX(), mDstLeftRect.centerY(), mCurrentCircleRadius, mDotPaint);
		}
		else if (value == 9) {
			mCurrentCircleRadius -= 1.7 * mMultiplier;
			canvas.drawCircle(mDstLeftRect.centerX(), mDstLeftRect.centerY(), mCurrentCircleRadius, mDotPaint);
		}
		else if (value <= 26) {
			if (mCurrentCircleRadius > 12) {
				mCurrentCircleRadius -= 0.7 * mMultiplier;						
			}
			
			renderLeftMovingDots(canvas, 10, 4, (int)(16.5 * mMultiplier), 0.95f, 0.90f);
			canvas.drawCircle(mDstLeftRect.centerX(), mDstLeftRect.centerY(), mCurrentCircleRadius, mDotPaint);
			if (mCount >= 22) {
				renderRightMovingDots(canvas, 22, 5, (int)(9.5 * mMultiplier), 0.95f, 0.90f);
			}
		}
		else if (value <= 42) {
			if (value <= 30) {
				renderLeftMovingDots(canvas, 10, 4, (int)(9.5 * mMultiplier), 0.95f, 0.90f);
			}
			renderRightMovingDots(canvas, 22, 5, (int)(9.5 * mMultiplier), 0.95f, 0.90f);
			if (mCount >= 30) {
				mCurrentCircleRadius += 0.48 * mMultiplier;
			}
			canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), mCurrentCircleRadius, mDotPaint);
		}
		else if (value <= 48) {
			mCurrentCircleRadius += 0.48 * mMultiplier;
			canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), mCurrentCircleRadius, mDotPaint);
		}
		else if (value <= 56) {
			mCurrentCircleRadius -= 1.7 * mMultiplier;
			canvas.drawCircle(mDstRightRect.centerX(), mDstRightRect.centerY(), mCurrentCircleRadius, mDotPaint);
		}
		else if (value == 57) {
			//reset animation cycle
			mLeftRepeatCount = 0;
			mRightRepeatCount = 0;				
			mCurrentCircleRadius = 0;	
			// Zeroing the counter makes the next draw frame 1 of a new cycle.
			mCount = 0;
			mDstLeftOval.top = 0;
			mDstLeftOval.left = 0;
			mDstLeftOval.bottom = 0;
			mDstLeftOval.right = 0;
			mDstRightOval.top = 0;
			mDstRightOval.left = 0;
			mDstRightOval.bottom = 0;
			mDstRightOval.right = 0;
		}
	}
	
	private void setUpStaticRects() {
		//centered connector
		copyBounds(mDstConnectorRect);
		// The connector is centred using only the width and height of the bounds; bounds 300 wide
		// and a connector 60 wide give a left edge of 120.
		mConnectorLeft = (((mDstConnectorRect.right - mDstConnectorRect.left) / 2) - (mConnector.getWidth() / 2));
		mConnectorTop = (((mDstConnectorRect.bottom - mDstConnectorRect.top) / 2) - (mConnector.getHeight() / 2));
		mDstConnectorRect.top = mConnectorTop;
		mDstConnectorRect.left = mConnectorLeft;
		
		mDstConnectorRect.right = mDstConnectorRect.left + mConnector.getWidth();
		mDstConnectorRect.bottom = mDstConnectorRect.top + mConnector.getHeight();
		
		// The mask spans the connector's height and extends 12.2 * multiplier beyond it on each
		// side.
		mDstMaskRect.set((int) (mConnectorLeft - (12.2 * mMultiplier)),
				mConnectorTop, 
				(int) (mDstConnectorRect.right + (12.2 * mMultiplier)), 
				mDstConnectorRect.bottom);
		//left phone placed to the left of the connector
		copyBounds(mDstLeftRect);
		// Each phone is centred vertically within the bounds and placed flush against one side of
		// the connector.
		mDstLeftRect.top =  mDstLeftRect.top + (Math.abs(mDstLeftRect.height()) - Math.abs(mLeftPhone.getHeight())) / 2;
		mDstLeftRect.left = mConnectorLeft - Math.abs(mLeftPhone.getWidth());
		
		mDstLeftRect.right = mDstLeftRect.left + Math.abs(mLeftPhone.getWidth());
		mDstLeftRect.bottom = mDstLeftRect.top + Math.abs(mLeftPhone.getHeight());
		//right phone placed to the right of the connector
		copyBounds(mDstRightRect);
		mDstRightRect.top = mDstRightRect.top + (Math.abs(mDstRightRect.height()) - Math.abs(mRightPhone.getHeight())) / 2;
		mDstRightRect.left = mConnectorLeft + Math.abs(mConnector.getWidth());
		
		mDstRightRect.right = mDstRightRect.left + Math.abs(mRightPhone.getWidth());
		mDstRightRect.bottom = mDstRightRect.top + Math.abs(mRightPhone.getHeight());			
	}
	
	private void setUpInnerWidths() {
		// Starting at the bitmap centre, steps right while pixels are fully transparent or pure
		// white. The count is doubled to give the interior width, so 40 steps yield 80.
		int x = mLeftPhone.getWidth() / 2;
		int y = mLeftPhone.getHeight() / 2;
		int pixel;
		
		// walk right from the centre until the first non-transparent, non-white pixel
		while(true) {
			pixel = mLeftPhone.getPixel(x,y);
			if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
				x ++;
				mLeftInnerWidth ++;
			}
			else {
				break;
			}
		}
		
		mLeftInnerWidth *= 2;
		
		x = mRightPhone.getWidth() / 2;
		y = mRightPhone.getHeight() / 2;
		
		while(true) {
			pixel = mRightPhone.getPixel(x,y);
			if (pixel == Color.TRANSPARENT || pixel == Color.WHITE) {
				x ++;
				mRightInnerWidth ++;
			}
			else {
				break;
			}
		}
		
		mRightInnerWidth *= 2;
		
		// Both widths are set to the larger one, so the left and right dots advance by the same
		// step.
		if (mRightInnerWidth > mLeftInnerWidth) {
			mLeftInnerWidth = mRightInnerWidth;
		}
		else {
			mRightInnerWidth = mLeftInnerWidth;
		}
	}

	/**
	 * Returns the right phone height plus the connector height, fixed at construction and
	 * independent of the bounds.
	 */
	public int getHeight() {
		return height;
	}



}
