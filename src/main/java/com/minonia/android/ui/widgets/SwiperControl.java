package com.minonia.android.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.minonia.android.ui.adapters.SlidesAdapter;
import com.minonia.android.ui.adapters.SwipePageListener;

/**
 * Tutorial swiper: a SlidesView with a row of page dots below it. The dot of the page shown is
 * selected, and moves along as the user swipes between the slides.
 */
public class SwiperControl extends LinearLayout implements SwipePageListener {

	private static final int DOT_SIZE_DP = 8;

	private final SlidesView mSlidesView;
	private final LinearLayout mIndicator;

	public SwiperControl(Context context) {
		this(context, null);
	}

	public SwiperControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mSlidesView = new SlidesView(context);
		mSlidesView.setSwipePageListener(this);
		addView(mSlidesView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mIndicator = new LinearLayout(context);
		mIndicator.setOrientation(HORIZONTAL);
		mIndicator.setGravity(Gravity.CENTER);
		addView(mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the adapter's slides from the first one, with one dot per slide.
	 */
	public void setAdapter(SlidesAdapter adapter) {
		mIndicator.removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		int size = (int) (DOT_SIZE_DP * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			dot.setBackground(newDotDrawable());
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(size / 2, size, size / 2, size);
			mIndicator.addView(dot, lp);
		}
		mIndicator.setVisibility(count > 1 ? VISIBLE : GONE);
		mSlidesView.setAdapter(adapter);
		onPageSelected(count > 0 ? 0 : -1);
	}

	private static StateListDrawable newDotDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_selected}, newOval(Color.DKGRAY));
		drawable.addState(new int[0], newOval(Color.LTGRAY));
		return drawable;
	}

	private static GradientDrawable newOval(int color) {
		GradientDrawable oval = new GradientDrawable();
		oval.setShape(GradientDrawable.OVAL);
		oval.setColor(color);
		return oval;
	}

	@Override
	public void onPageSelected(int selectedPage) {
		for (int i = 0; i < mIndicator.getChildCount(); i++) {
			mIndicator.getChildAt(i).setSelected(i == selectedPage);
		}
	}

	@Override
	public void onPageScrolled(int activePage, float activePageOffset, int activePageOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
