package com.minonia.android.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the views that show the items of a SlidesAdapter and keep one of them selected. It
 * tracks the item count, the selected and the next selected position, and the position to restore
 * after the data changed; a subclass lays the items out.
 */
public abstract class SlidesAdapterView<T extends SlidesAdapter> extends ViewGroup {

	public static final int INVALID_POSITION = -1;
	public static final long INVALID_ROW_ID = Long.MIN_VALUE;

	/** Adapter position of the first child view. */
	protected int mFirstPosition = 0;
	protected int mItemCount;
	protected int mOldItemCount;
	protected int mSelectedPosition = INVALID_POSITION;
	protected long mSelectedRowId = INVALID_ROW_ID;
	protected int mNextSelectedPosition = INVALID_POSITION;
	protected long mNextSelectedRowId = INVALID_ROW_ID;
	/** The selection last reported by checkSelectionChanged. */
	protected int mOldSelectedPosition = INVALID_POSITION;
	protected long mOldSelectedRowId = INVALID_ROW_ID;
	protected boolean mDataChanged;
	protected boolean mInLayout = false;
	/** When set, the next layout selects the item with mSyncRowId, or else mSyncPosition. */
	protected boolean mNeedSync = false;
	protected long mSyncRowId = INVALID_ROW_ID;
	protected int mSyncPosition;
	protected int mSyncMode;

	public SlidesAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public abstract View getSelectedView();

	public abstract void setSelection(int position);

	/**
	 * The type of the adapter shown, as the adapter names it.
	 */
	public abstract String getAdapterType();

	public int getCount() {
		return mItemCount;
	}

	public int getSelectedItemPosition() {
		return mNextSelectedPosition;
	}

	public long getSelectedItemId() {
		return mNextSelectedRowId;
	}

	/**
	 * Told once each time the selection settles on another item.
	 */
	protected void onSelectionChanged(int position) {
	}

	long getItemIdAtPosition(int position) {
		T adapter = getAdapter();
		return (adapter == null || position < 0 || position >= adapter.getCount())
				? INVALID_ROW_ID : adapter.getItemId(position);
	}

	protected void setSelectedPositionInt(int position) {
		mSelectedPosition = position;
		mSelectedRowId = getItemIdAtPosition(position);
	}

	protected void setNextSelectedPositionInt(int position) {
		mNextSelectedPosition = position;
		mNextSelectedRowId = getItemIdAtPosition(position);
		if (mNeedSync && mSyncMode == 0 && position >= 0) {
			mSyncPosition = position;
			mSyncRowId = mNextSelectedRowId;
		}
	}

	/**
	 * Only a view with items can take the focus.
	 */
	protected void checkFocus() {
		T adapter = getAdapter();
		setFocusable(adapter != null && adapter.getCount() > 0);
	}

	protected void checkSelectionChanged() {
		if (mSelectedPosition != mOldSelectedPosition || mSelectedRowId != mOldSelectedRowId) {
			mOldSelectedPosition = mSelectedPosition;
			mOldSelectedRowId = mSelectedRowId;
			onSelectionChanged(mSelectedPosition);
		}
	}

	/**
	 * Chooses the next selection after the data changed: the item with the saved id when it is
	 * still there, else the saved or current position kept inside the new count.
	 */
	protected void handleDataChanged() {
		final int count = mItemCount;
		int position = INVALID_POSITION;
		if (count > 0) {
			position = mNeedSync ? mSyncPosition : mNextSelectedPosition;
			if (mNeedSync && mSyncRowId != INVALID_ROW_ID) {
				for (int i = 0; i < count; i++) {
					if (getItemIdAtPosition(i) == mSyncRowId) {
						position = i;
						break;
					}
				}
			}
			mNeedSync = false;
			position = Math.max(0, Math.min(position, count - 1));
		}
		setNextSelectedPositionInt(position);
		if (position == INVALID_POSITION) {
			setSelectedPositionInt(INVALID_POSITION);
			checkSelectionChanged();
		}
	}

	class AdapterDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			mDataChanged = true;
			mOldItemCount = mItemCount;
			mItemCount = getAdapter().getCount();
			checkFocus();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			mOldItemCount = mItemCount;
			mItemCount = 0;
			mNeedSync = false;
			setSelectedPositionInt(INVALID_POSITION);
			setNextSelectedPositionInt(INVALID_POSITION);
			checkFocus();
			checkSelectionChanged();
			requestLayout();
		}
	}
}
