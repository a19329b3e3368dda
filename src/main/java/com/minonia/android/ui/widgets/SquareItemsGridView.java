/*
 * Grid of square cells that recomputes its column count, cell width and padding from the space
 * offered on every measure pass. The starting cell size and spacing come from XML attributes.
 * Every touch event is also passed to a GestureDetector, and the grid itself handles that
 * detector's callbacks. Flings and vertical scrolls are relayed to registered listeners, and
 * listeners are told once, after the first layout calculation. The listener list is locked while
 * it is changed and while it is iterated.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

import com.minonia.common.components.android.uiwidgets.R;

import java.util.ArrayList;
import java.util.List;

public class SquareItemsGridView extends GridView implements GestureDetector.OnGestureListener {
	protected int mNumColumn;
	protected int mColumnWidth;
	protected int mVisibleNumRows;
	private final List<OnGridViewActionListener> mGridItemActionListeners;

	private final GestureDetector mGestureDetector;
	protected int mInitialCoulmnWidth;
	protected int mInitialHorizontalSpacing;
	
	public interface OnGridViewActionListener {
		/**
		 * Fling actions
		 */
		public void onItemFling(float velocity);
		/**
		 * Scrolling actions
		 */
		public void onItemMoving(boolean isScrollingUp);
		/**
		 * Layout is calculated and set
		 */
		public void onItemFirstMeasure();
	}
	
	private boolean mIsFirstMeasure = true;
	
	private static final String LOG_TAG = "SquareItemsGridView";

	public SquareItemsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mGridItemActionListeners = new ArrayList<OnGridViewActionListener>();

	    final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.UIWidgetsSquareItemsGrid);
	    // getDimension returns pixels. The defaults 128 and 3 are used as raw pixels, not
	    // density-scaled, when the attributes are missing.
	    mInitialCoulmnWidth = (int) attributes.getDimension(R.styleable.UIWidgetsSquareItemsGrid_gridSize, 128);
	    mInitialHorizontalSpacing = (int)attributes.getDimension(R.styleable.UIWidgetsSquareItemsGrid_spacingSize, 3);
	    attributes.recycle();
	    mIsFirstMeasure = true;
	    mGestureDetector = new GestureDetector(context, this);
	    // NO_STRETCH keeps GridView from widening columns; init sizes and centres them itself.
	    setStretchMode(NO_STRETCH);
	}
	
	/**
	 * Adding a listener already in the list, by equals, does nothing, so it is never notified
	 * twice.
	 */
	public void addOnGridItemMovingListener(OnGridViewActionListener listener) {
		synchronized(mGridItemActionListeners){
			if(!mGridItemActionListeners.contains(listener)){
				mGridItemActionListeners.add(listener);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// init runs before super.onMeasure so the new column count, width and padding apply to
		// this measure pass.
		init(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void setColumnWidth(int columnWidth){
		super.setColumnWidth(columnWidth);
		mColumnWidth= columnWidth;
	}
	
	public int getGridSize() {
		return mColumnWidth;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// The detector sees each event first, which drives onFling and onScroll below. Its
			// return value is ignored, so the false returned by those callbacks does not affect
			// consumption.
			mGestureDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}
		catch(IllegalArgumentException iae){
			return false;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return super.onInterceptTouchEvent(event);
		}
		catch(IllegalArgumentException iae){
			return false;
		}
	}

	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void setNumColumns(int numColumns){
		super.setNumColumns(numColumns);
		mNumColumn = numColumns;
	}

	public int getVisibleNumColumns() {
		return mNumColumn;
	}
	
	public int getVisibleNumRows() {
		return mVisibleNumRows;
	}
	
	protected void init(int width, int height){
		int colWidth= mInitialCoulmnWidth;

		// Worked example with width 500, spacing 3 and size 128: floor(503 / 131) = 3 columns.
		// Padding = (500 - (384 + 6)) >> 1 = 55.
		final int visibleColumnCount= (int)Math.floor((width + mInitialHorizontalSpacing) * 1f / (mInitialHorizontalSpacing + colWidth));
		int horizontalPadding= (width - ((visibleColumnCount * colWidth) + ((visibleColumnCount - 1) * mInitialHorizontalSpacing))) >> 1;

		// When the leftover padding exceeds one spacing, cells grow to take it. With the numbers
		// above, (500 - 9) / 3 = 163, and the new padding is (500 - (489 + 6)) >> 1 = 2. With zero
		// columns, the size and padding are left as computed.
		if(visibleColumnCount > 0 && horizontalPadding > mInitialHorizontalSpacing){
			colWidth= (width - (visibleColumnCount * mInitialHorizontalSpacing)) / visibleColumnCount;
			horizontalPadding= (width - ((visibleColumnCount * colWidth) + ((visibleColumnCount - 1) * mInitialHorizontalSpacing))) >> 1;
		}

		// Rows are rounded up, so a partly visible row counts. With height 800 and cell 163:
		// ceil(803 / 166) = 5.
		mVisibleNumRows= (int)Math.ceil((height + mInitialHorizontalSpacing) * 1f / (mInitialHorizontalSpacing + colWidth));

		setNumColumns(visibleColumnCount);
		setColumnWidth(colWidth);
	
		setHorizontalSpacing(mInitialHorizontalSpacing);
		setVerticalSpacing(mInitialHorizontalSpacing);
		
		// The same spacing is used as top and bottom padding and as the gap between rows.
		setPadding(horizontalPadding, mInitialHorizontalSpacing, horizontalPadding, mInitialHorizontalSpacing);
		
		// Only listeners registered before the first measure receive onItemFirstMeasure. The flag
		// is never reset, so later measures stay silent.
		if (mIsFirstMeasure){
			synchronized(mGridItemActionListeners) {
		        for(OnGridViewActionListener listener : mGridItemActionListeners){
		        	listener.onItemFirstMeasure();
		        }
		        mIsFirstMeasure = false;
			}
		}
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		synchronized(mGridItemActionListeners) {
	        for(OnGridViewActionListener listener : mGridItemActionListeners){
	        	// Only the vertical speed is passed, as a magnitude. Its direction and the
	        	// horizontal speed are dropped.
	        	listener.onItemFling(Math.abs(velocityY));
	        }
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		synchronized(mGridItemActionListeners) {
	         for(OnGridViewActionListener listener : mGridItemActionListeners){
	        	boolean isScrollingUp = false;
	        	// GestureDetector reports a negative distanceY when the finger moves down the
	        	// screen. That case is reported to listeners as scrolling up.
	        	if(distanceY < 0) {
	        		isScrollingUp = true;
	        	}
	        	listener.onItemMoving(isScrollingUp);
	         }
		}
		return false;
	}
}
