/*
 * Wraps a source drawable with four edge bitmaps and draws the source inset inside them. draw
 * first works out an optional aspect-preserving target rectangle when no-stretch is on. It then
 * paints each edge bitmap that is still reachable, and finally draws the source into the area left
 * between the edges. mSrcRect and mDstRect are scratch rectangles reused by every step, so each
 * step rebuilds them through copyBoundsWithoutShadow. Calling setClipToCenter before a draw
 * switches BitmapDrawable sources to a centered vertical crop.
 */
package com.minonia.android.ui.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

//  Creates as shadow drawable which is a wrapper for another drawable.
public class ShadowDrawable extends Drawable {

    /**
     * When true, draw fits the source's intrinsic aspect ratio inside the bounds instead of
     * filling them.
     */
    private boolean mNoStretch;
    private boolean mClipToCenter;
    private final Drawable mSourceDrawable;
    /**
     * The edge bitmaps are held weakly, so a bitmap with no other strong reference can be
     * collected; its strip is then skipped on later draws.
     */
    private final WeakReference<Bitmap> mLeftShadowRef;
    private final WeakReference<Bitmap> mRightShadowRef;
    private final WeakReference<Bitmap> mTopShadowRef;
    private final WeakReference<Bitmap> mBottomShadowRef;
    /**
     * Thickness in pixels of each edge strip; the same values inset the source on every side.
     */
    private final int mLeftEdge;
    private final int mRightEdge;
    private final int mTopEdge;
    private final int mBottomEdge;
    /**
     * Reused on every draw to avoid allocation; values left by one step must be reset before the
     * next step uses them.
     */
    private final Rect mSrcRect;
    private final Rect mDstRect;

    public ShadowDrawable(final Drawable sourceDrawable, final Bitmap leftShadow, final Bitmap rightShadow,
                          final Bitmap topShadow, final Bitmap bottomShadow, final int leftShadowSize,
                          final int rightShadowSize, final int topShadowSize, final int bottomShadowSize,
                          final boolean noStretch) {

        mClipToCenter = false;
        mSrcRect = new Rect();
        mDstRect = new Rect();
        mNoStretch = false;
        mSourceDrawable = sourceDrawable;
        mLeftShadowRef = new WeakReference<>(leftShadow);
        mRightShadowRef = new WeakReference<>(rightShadow);
        mTopShadowRef = new WeakReference<>(topShadow);
        mBottomShadowRef = new WeakReference<>(bottomShadow);
        mLeftEdge = leftShadowSize;
        mRightEdge = rightShadowSize;
        mTopEdge = topShadowSize;
        mBottomEdge = bottomShadowSize;
        mNoStretch = noStretch;
    }

    @Override
    public void draw(final Canvas canvas) {

        // Reset because the clip-to-center path leaves a nonzero top and left from an earlier
        // draw.
        mSrcRect.top = 0;
        mSrcRect.left = 0;

        // All four stay zero unless a fitted rectangle is computed, which makes
        // copyBoundsWithoutShadow fall back to the full bounds.
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;

        if (mNoStretch) {
            int sourceWidth = mSourceDrawable.getIntrinsicWidth();
            int sourceHeight = mSourceDrawable.getIntrinsicHeight();
            // A drawable with no intrinsic size (non-positive width or height) cannot be fitted,
            // so it fills the bounds.
            if (sourceWidth > 0 && sourceHeight > 0) {
                copyBounds(mDstRect);
                float sourceRatio = Math.abs((float)mDstRect.width() / mDstRect.height());
                float sourceRealRatio = (float)sourceWidth / sourceHeight;
                // Bounds wider than the source get horizontal centering. Example: bounds 400x200
                // and source 100x100 give ratio 2 > 1, so left = (400 - 200) / 2 = 100, right =
                // 300, top = 0, bottom = 200.
                if (sourceRatio > sourceRealRatio) {
                    left = mDstRect.left + (mDstRect.right - mDstRect.left - Math.abs(mDstRect.height() * sourceWidth) / sourceHeight) / 2;
                    right = left + Math.abs(sourceWidth * mDstRect.height()) / sourceHeight;
                    top = mDstRect.top;
                    bottom = mDstRect.bottom;
                } else {
                    left = mDstRect.left;
                    right = mDstRect.right;
                    top = mDstRect.top + (mDstRect.bottom - mDstRect.top - Math.abs(mDstRect.width() * sourceHeight) / sourceWidth) / 2;
                    bottom = top + Math.abs(sourceHeight * mDstRect.width()) / sourceWidth;
                }
            }
        }

        // Draw left shadow
        if (mLeftShadowRef.get() != null) {
            // The left strip spans the full height minus the top and bottom edge sizes, so it does
            // not overlap the corner regions.
            copyBoundsWithoutShadow(mDstRect, left, top, right, bottom);
            mSrcRect.right = mLeftShadowRef.get().getWidth();
            mSrcRect.bottom = mLeftShadowRef.get().getHeight();
            mDstRect.top = mDstRect.top + mTopEdge;
            mDstRect.right = mDstRect.left + mLeftEdge;
            mDstRect.bottom = mDstRect.bottom - mBottomEdge;
            canvas.drawBitmap(mLeftShadowRef.get(), mSrcRect, mDstRect, null);
        }

        // Draw right shadow
        if (mRightShadowRef.get() != null) {
            // The destination is rebuilt here because the previous strip changed mDstRect.
            copyBoundsWithoutShadow(mDstRect, left, top, right, bottom);
            mSrcRect.right = mRightShadowRef.get().getWidth();
            mSrcRect.bottom = mRightShadowRef.get().getHeight();
            mDstRect.left = mDstRect.right - mRightEdge;
            mDstRect.top = mDstRect.top + mTopEdge;
            mDstRect.bottom = mDstRect.bottom - mBottomEdge;
            canvas.drawBitmap(mRightShadowRef.get(), mSrcRect, mDstRect, null);
        }

        // Draw top shadow
        if (mTopShadowRef.get() != null) {
            // The top and bottom strips are narrowed by the left and right edge sizes to sit
            // between the side strips.
            copyBoundsWithoutShadow(mDstRect, left, top, right, bottom);
            mSrcRect.right = mTopShadowRef.get().getWidth();
            mSrcRect.bottom = mTopShadowRef.get().getHeight();
            mDstRect.left = mDstRect.left + mLeftEdge;
            mDstRect.right = mDstRect.right - mRightEdge;
            mDstRect.bottom = mDstRect.top + mTopEdge;
            canvas.drawBitmap(mTopShadowRef.get(), mSrcRect, mDstRect, null);
        }

        // Draw bottom shadow
        if (mBottomShadowRef.get() != null) {
            copyBoundsWithoutShadow(mDstRect, left, top, right, bottom);
            mSrcRect.right = mBottomShadowRef.get().getWidth();
            mSrcRect.bottom = mBottomShadowRef.get().getHeight();
            mDstRect.left = mDstRect.left + mLeftEdge;
            mDstRect.right = mDstRect.right - mRightEdge;
            mDstRect.top = mDstRect.bottom - mBottomEdge;
            canvas.drawBitmap(mBottomShadowRef.get(), mSrcRect, mDstRect, null);
        }

        // Draw source
        if (mSourceDrawable != null) {
            copyBoundsWithoutShadow(mDstRect, left, top, right, bottom);
            // Crops the bitmap to the destination's height-to-width ratio, centered vertically.
            // Example: a 300x150 destination gives ns = 0.5; with a 200x400 bitmap, nh = 100 and
            // the source rows are 150..250. ns is taken before the edge insets are applied.
            if (mClipToCenter && mSourceDrawable instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable)mSourceDrawable).getBitmap();
                final double ns = Math.abs((double)mDstRect.height() / mDstRect.width());
                final int sw = bitmap.getWidth();
                final int sh = bitmap.getHeight();
                final int nh = (int)(sw * ns);
                mSrcRect.top = (sh - nh) >> 1;
                mSrcRect.left = 0;
                mSrcRect.right = sw;
                mSrcRect.bottom =  mSrcRect.top + nh;
                mDstRect.left = mDstRect.left + mLeftEdge;
                mDstRect.top = mDstRect.top + mTopEdge;
                mDstRect.right = mDstRect.right - mRightEdge;
                mDstRect.bottom = mDstRect.bottom - mBottomEdge;
                canvas.drawBitmap(bitmap, mSrcRect, mDstRect, null);
            } else {
                // Non-bitmap sources, and any source while clipping is off, are stretched by their
                // own draw into the inset rectangle.
                mSourceDrawable.setBounds(
                        mDstRect.left + mLeftEdge,
                        mDstRect.top + mTopEdge,
                        mDstRect.right - mRightEdge,
                        mDstRect.bottom - mBottomEdge
                );
                mSourceDrawable.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        //  Unused stub.
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        //  Unused stub.
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * Takes effect on the next draw, and only for BitmapDrawable sources.
     */
    public void setClipToCenter(final boolean clipToCenter) {
        mClipToCenter = clipToCenter;
    }

    // Uses the given bounds when they are set, otherwise the drawable's own bounds.
    private void copyBoundsWithoutShadow(final Rect dstRect, int leftBound, final int topBound, int rightBound, final int bottomBound) {
        // A right or bottom of zero or less means no fitted rectangle, so the drawable's own
        // bounds are used; a computed rectangle ending at or before zero also falls back.
        if (rightBound > 0 && bottomBound > 0) {
            dstRect.set(leftBound, topBound, rightBound, bottomBound);
        } else {
            copyBounds(dstRect);
        }
    }
}
