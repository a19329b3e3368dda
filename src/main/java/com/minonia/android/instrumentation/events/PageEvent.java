package com.minonia.android.instrumentation.events;

/**
 * A screen being shown (visit) or left, in the "page" table.
 */
public class PageEvent extends Event implements IConstants {

    public PageEvent(String lcid, String page, boolean visit) {
        super(TABLE_PAGE);
        put(KEY_LCID, lcid);
        put(KEY_PAGE, page);
        put(KEY_ACTION, visit ? ACTION_VISIT : ACTION_LEAVE);
    }
}
