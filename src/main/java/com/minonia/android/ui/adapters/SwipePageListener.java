package com.minonia.android.ui.adapters;

/**
 * Callbacks for swipe paging. onPageSelected can fire before the scroll animation ends, so it must
 * not assume the page has settled.
 */
public interface SwipePageListener {
	
    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     */
    public void onPageSelected(int selectedPage);

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     */
    public void onPageScrolled(int activePage, float activePageOffset, int activePageOffsetPixels);

    /**
     * This method will be invoked when the scroll state changes.
     * @param state The new scroll state.
     */
    public void onPageScrollStateChanged(int state);	
}
