package com.minonia.android.instrumentation.events;

/**
 * Names of the event tables and keys used by the instrumentation events.
 */
public interface IConstants {

    String TABLE_EVENT = "event";
    String TABLE_PAGE = "page";
    String TABLE_CUSTOM = "custom";

    String KEY_LCID = "lcid";
    String KEY_ACTION = "action";
    String KEY_TYPE = "type";
    String KEY_VALUE = "value";
    String KEY_APP = "app";
    String KEY_PAGE = "page";

    String ACTION_VISIT = "visit";
    String ACTION_LEAVE = "leave";
}
