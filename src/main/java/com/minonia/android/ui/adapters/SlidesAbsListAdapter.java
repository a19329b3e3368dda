package com.minonia.android.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * An abstract base class for spinner-like adapter views.
 */

@SuppressWarnings("rawtypes")
public abstract class SlidesAbsListAdapter extends SlidesAdapterView<SlidesAdapter> {
		
    private final static String LOG_TAG = "SlidesAbsListAdapter";
	/**
	 * Created when the class loads, on that thread's Looper, and shared by every instance. Each
	 * instance removes only its own runnable.
	 */
	private static Handler mHandler = new Handler();

	protected SlidesAdapter mAdapter;
    private String mAdapterType;
	protected int mHeightMeasureSpec;
	protected int mWidthMeasureSpec;
	boolean mBlockLayoutRequests;
	private DataSetObserver mDataSetObserver;
	protected Rect mTouchFrame;
	int mSelectionLeftPadding = 0;
	int mSelectionTopPadding = 0;
	int mSelectionRightPadding = 0;
	int mSelectionBottomPadding = 0;
	protected final Rect mSpinnerPadding = new Rect();
	private View mViewForMeasure = null;
	
    /**
     * Posted with a delay by requestLayout on API 10 and below, and cancelled by resetList.
     */
    private final Runnable mRequestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayoutHelper();
        }
    };

	public SlidesAbsListAdapter(Context context) {
		this(context, null);
	}

	public SlidesAbsListAdapter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidesAbsListAdapter(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAbsSpinner();
	}
	
	/**
	 * Common code for different constructor flavors
	 */
	private void initAbsSpinner() {
		setFocusable(true);
		setWillNotDraw(false);
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mItemCount;
	}
		
	/**
	 * Replaces the adapter, resetting the list and selecting the first item if any.
	 */
	@Override
	public void setAdapter(SlidesAdapter adapter) {
		// The old observer is unregistered first, so the previous adapter no longer notifies this
		// view.
		if (null != mAdapter) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			resetList();
		}

        if (adapter != null) {
            mAdapterType = adapter.getAdapterType();
        } else {
            mAdapterType = null;
        }

		mAdapter = adapter;

		// Clearing the old selection makes the next selection change be treated as new.
		mOldSelectedPosition = -1;
		mOldSelectedRowId = Long.MIN_VALUE;

		if (mAdapter != null) {
			mOldItemCount = mItemCount;
			mItemCount = mAdapter.getCount();
			checkFocus();

			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);

			// With items, the first one is selected. With none, the selection is -1.
			int position = mItemCount > 0 ? 0 : -1;

			setSelectedPositionInt(position);
			setNextSelectedPositionInt(position);

			if (mItemCount == 0) {
				// Nothing selected
				checkSelectionChanged();
			}
		} else {
			checkFocus();
			resetList();
			// Nothing selected
			checkSelectionChanged();
		}

		requestLayout();
	}

    @Override
    public String getAdapterType() {
        return mAdapterType;
    }

	/**
	 * Clear out all children from the list
	 */
	protected void resetList() {
		mDataChanged = false;
		mNeedSync = false;
		// Dropping the cached view makes the next measure build it from the current adapter.
		mViewForMeasure = null;
		// Cancels a deferred layout request that would otherwise run after the list is cleared.
		mHandler.removeCallbacks(mRequestLayoutRunnable);
		removeAllViewsInLayout();
		mOldSelectedPosition = -1;
		mOldSelectedRowId = Long.MIN_VALUE;

		setSelectedPositionInt(-1);
		setNextSelectedPositionInt(-1);
		invalidate();
	}

	/**
	 * @see android.view.View#measure(int, int)
	 *
	 * Figure out the dimensions of this view. The size is based on the size of the
	 * first adapter item plus padding.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize;
		int heightSize;
		final Rect mSpinnerPadding = this.mSpinnerPadding;
		// Each side uses the larger of the view padding and the selection padding. For example,
		// left padding 8 and selection padding 12 give 12.
		int paddingLeft = getPaddingLeft() > mSelectionLeftPadding ? getPaddingLeft() : mSelectionLeftPadding;
		mSpinnerPadding.left = paddingLeft;
		int paddingTop = getPaddingTop() > mSelectionTopPadding ? getPaddingTop() : mSelectionTopPadding;
		mSpinnerPadding.top = paddingTop;
		int paddingRight = getPaddingRight() > mSelectionRightPadding ? getPaddingRight() : mSelectionRightPadding;
		mSpinnerPadding.right = paddingRight;
		int paddingBottom = getPaddingBottom() > mSelectionBottomPadding ? getPaddingBottom() : mSelectionBottomPadding;
		mSpinnerPadding.bottom = paddingBottom;

		if (mDataChanged) {
			handleDataChanged();
		}

		int preferredHeight = 0;
		int preferredWidth = 0;
		boolean needsMeasuring = true;

		int selectedPosition = getSelectedItemPosition();
		if (selectedPosition >= 0 && mAdapter != null && selectedPosition < getCount()) {
			// Reuse the view measured before, if any
			View view = mViewForMeasure;
			if (view == null) {
				// Make a new one
				view = mAdapter.getView(0, null, SlidesAbsListAdapter.this);
				mViewForMeasure = view;
			}

			if (view != null) {
				if (view.getLayoutParams() == null) {
					// Setting layout params on the child would request a layout from inside
					// measure, so requests are blocked meanwhile.
					mBlockLayoutRequests = true;
					view.setLayoutParams(generateDefaultLayoutParams());
					mBlockLayoutRequests = false;
				}

				measureChild(view, widthMeasureSpec, heightMeasureSpec);

				preferredHeight = getChildHeight(view) + mSpinnerPadding.top + mSpinnerPadding.bottom;
				preferredWidth = getChildWidth(view) + mSpinnerPadding.left + mSpinnerPadding.right;

				needsMeasuring = false;
			}
		}

		if (needsMeasuring) {
			// No views -- just use padding
			preferredHeight = mSpinnerPadding.top + mSpinnerPadding.bottom;
			// Without a child, width comes from padding only when unspecified. Otherwise it starts
			// at 0 and is raised to the minimum and resolved against the spec.
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				preferredWidth = mSpinnerPadding.left + mSpinnerPadding.right;
			}
		}

		preferredHeight = Math.max(preferredHeight, getSuggestedMinimumHeight());
		preferredWidth = Math.max(preferredWidth, getSuggestedMinimumWidth());

		heightSize = resolveSizeAndState(preferredHeight, heightMeasureSpec, 0);
		widthSize = resolveSizeAndState(preferredWidth, widthMeasureSpec, 0);

		setMeasuredDimension(widthSize, heightSize);
		// Saved for subclasses to reuse when laying out children.
		mHeightMeasureSpec = heightMeasureSpec;
		mWidthMeasureSpec = widthMeasureSpec;
	}
	
	protected int getChildHeight(View child) {
		return child.getMeasuredHeight();
	}
	
	int getChildWidth(View child) {
		return child.getMeasuredWidth();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Jump directly to a specific item in the adapter data.
	 */
	public void setSelection(int position, boolean animate) {
		// Animate only if requested position is already on screen somewhere
        boolean shouldAnimate = animate && mFirstPosition <= position &&
                position <= mFirstPosition + getChildCount() - 1;
		// With mFirstPosition 3 and four children, only positions 3 to 6 animate.
		setSelectionInt(position, shouldAnimate);
	}

	/**
	 * Makes the item at the supplied position selected.
	 * 
	 * @param position
	 *            Position to select
	 */
	@Override
	public void setSelection(int position) {
		// Only records the target. The selection moves on the next layout pass, without animation.
		setNextSelectedPositionInt(position);
		requestLayout();
		invalidate();
	}
	
	/**
	 * Selects the position and lays out the children with the change in
	 * position, blocking layout requests meanwhile.
	 */
	void setSelectionInt(int position, boolean animate) {
		// Compares against the old selection, while delta uses the current one. For example,
		// selected 2 and target 5 give delta 3.
		if (position != mOldSelectedPosition) {
			// The subclass layout adds and moves children, and blocking keeps that from triggering
			// another layout pass.
			mBlockLayoutRequests = true;
			int delta = position - mSelectedPosition;
			setNextSelectedPositionInt(position);
			layout(delta, animate);
			mBlockLayoutRequests = false;
		}
	}

	@Override
	public View getSelectedView() {
		if (mItemCount > 0 && mSelectedPosition >= 0) {
			// The child index is relative to the first visible position. For example,
			// mFirstPosition 4 and selection 6 give child 2, and a selection off screen gives
			// null.
			return getChildAt(mSelectedPosition - mFirstPosition);
		} else {
			return null;
		}
	}

	/**
	 * Passes the layout request on unless layout requests are blocked
	 * or a layout is in progress.
	 *
	 * @see android.view.View#requestLayout()
	 */
	private void requestLayoutHelper() {
		// Checked again because the state may change during the 200 ms delay.
		if (!mBlockLayoutRequests && !mInLayout) {
	        Log.d(LOG_TAG, "requestLayoutHelper, invoke super");
			super.requestLayout();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void requestLayout() {
	    if (!mBlockLayoutRequests && !mInLayout) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
	        // On old API levels the request is delayed by 200 ms
	                mHandler.removeCallbacks(mRequestLayoutRunnable);
	                // Removing the pending request first collapses repeated requests into one that
	                // runs 200 ms after the latest.
	                mHandler.postDelayed(mRequestLayoutRunnable, 200);
	        } else
	            super.requestLayout();
	    }
	}

	/**
	 * Subclasses must implement this method to do the work of laying out
	 * the children in this spinner.
	 * 
	 * @param delta
	 *            Change in the selected position. +1 means the selection is
	 *            moving to the right, so views are scrolling to the left. -1
	 *            means the selection is moving to the left.
	 */
	protected abstract void layout(int delta, boolean animate);

	@Override
	public SlidesAdapter getAdapter() {
		return mAdapter;		
	}

    /**
     * Stops data-set notifications to this view. setAdapter(null) does not unregister the current
     * observer.
     */
    public void onDestroy() {
        if( mAdapter != null ) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
    }

	public int pointToPosition(int x, int y) {
		// The same Rect is reused on every call to avoid an allocation per touch.
		Rect frame = mTouchFrame;
		if (frame == null) {
			mTouchFrame = new Rect();
			frame = mTouchFrame;
		}

		final int count = getChildCount();
		
		// Children are scanned from last to first, so where they overlap the one drawn on top
		// wins. The result is an adapter position, or -1.
		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(frame);
				if (frame.contains(x, y)) {
					return mFirstPosition + i;
				}
			}
		}
		return -1;
	}
    
	/**
	 * writeToParcel and the Parcel constructor must keep the same order: the long id, then the int
	 * position.
	 */
	static class SavedState extends BaseSavedState {
		long selectedId;
		int position;

    	SavedState(Parcelable superState) {
			super(superState);
		}

    	private SavedState(Parcel in) {
			super(in);
			selectedId = in.readLong();
			position = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeLong(selectedId);
			out.writeInt(position);
		}

	    @Override
		public String toString() {
	        return "AbsSpinner.SavedState{"
	        + Integer.toHexString(System.identityHashCode(this))
	        + " selectedId=" + selectedId
	        + " position=" + position + "}";
	    }

	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        @Override
			public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        @Override
			public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.selectedId = getSelectedItemId();
		// A position is saved only when the selection has a non-negative id. Otherwise -1 is
		// saved.
		if (ss.selectedId >= 0) {
			ss.position = getSelectedItemPosition();
		} else {
			ss.position = -1;
		}
		
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The state must come from onSaveInstanceState here. Any other Parcelable throws
		// ClassCastException.
		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());

		// The selection is not set directly. The sync fields are filled and the next measure and
		// layout restore it.
		if (ss.selectedId >= 0) {
			mDataChanged = true;
			mNeedSync = true;
			mSyncRowId = ss.selectedId;
			mSyncPosition = ss.position;
			mSyncMode = 0;
			requestLayout();
		}
	}
}
