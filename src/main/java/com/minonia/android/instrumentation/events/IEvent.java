package com.minonia.android.instrumentation.events;

import java.util.Map;

/**
 * A usage event: the table it belongs to and its key/value pairs.
 */
public interface IEvent {

    String getTable();

    Map<String, String> getValues();
}
