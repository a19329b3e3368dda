package com.minonia.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.minonia.android.ui.adapters.SlidesAbsListAdapter;
import com.minonia.android.ui.adapters.SwipePageListener;

/**
 * Shows the selected slide of its adapter over the whole view. A horizontal swipe wider than the
 * touch slop moves to the next slide (swipe left) or the previous one (swipe right); the
 * SwipePageListener hears the drag, the scroll state and each newly selected page.
 */
public class SlidesView extends SlidesAbsListAdapter {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;

	private final int mTouchSlop;
	private SwipePageListener mSwipePageListener;
	private float mDownX;
	private boolean mDragging;

	public SlidesView(Context context) {
		this(context, null);
	}

	public SlidesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setSwipePageListener(SwipePageListener listener) {
		mSwipePageListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mInLayout = true;
		layout(0, false);
		mInLayout = false;
	}

	/**
	 * Shows the item at the next selected position as the only child, sized to the view less its
	 * padding.
	 */
	@Override
	protected void layout(int delta, boolean animate) {
		if (mDataChanged) {
			handleDataChanged();
		}
		if (mItemCount == 0 || mAdapter == null) {
			resetList();
			return;
		}
		if (mNextSelectedPosition >= 0) {
			setSelectedPositionInt(mNextSelectedPosition);
		}
		View recycled = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViewsInLayout();
		mFirstPosition = mSelectedPosition;
		View child = mAdapter.getView(mSelectedPosition, recycled, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		addViewInLayout(child, 0, lp != null ? lp : generateDefaultLayoutParams(), true);
		int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
		mDataChanged = false;
		mNeedSync = false;
		setNextSelectedPositionInt(mSelectedPosition);
		checkSelectionChanged();
		invalidate();
	}

	@Override
	protected void onSelectionChanged(int position) {
		if (mSwipePageListener != null && position >= 0) {
			mSwipePageListener.onPageSelected(position);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDragging = false;
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mItemCount == 0) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(dx) > mTouchSlop) {
					mDragging = true;
					notifyScrollState(SCROLL_STATE_DRAGGING);
				}
				if (mDragging && mSwipePageListener != null) {
					int width = Math.max(1, getWidth());
					mSwipePageListener.onPageScrolled(mSelectedPosition, -dx / width, (int) -dx);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mDragging || Math.abs(dx) > mTouchSlop) {
					int target = mSelectedPosition + (dx < 0 ? 1 : -1);
					if (target >= 0 && target < mItemCount) {
						setSelection(target, true);
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mDragging = false;
					notifyScrollState(SCROLL_STATE_IDLE);
				}
				return true;
			default:
				return super.onTouchEvent(ev);
		}
	}

	private void notifyScrollState(int state) {
		if (mSwipePageListener != null) {
			mSwipePageListener.onPageScrollStateChanged(state);
		}
	}
}
