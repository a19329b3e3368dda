package com.minonia.android.instrumentation;

import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The implementation used when no analytics service is configured: events are kept by the data
 * collector itself, and getUnderlyingProvider gives the list of events collected so far.
 */
public class DataCollectorImplementation implements IImplementation {

    static final String TAG = "DataCollectorImplementation";

    /**
     * Limits how many events are kept; later ones are refused.
     */
    static final int EVENT_UPPER_LIMIT = 512;

    private final List<IEvent> mEvents = Collections.synchronizedList(new ArrayList<IEvent>());
    private Log mLog;
    private boolean mForceSendEvents;

    @Override
    public void initialise(IConfiguration config, Log logging) {
        mLog = logging;
    }

    @Override
    public boolean addEvent(IEvent event) {
        if (event == null || event.getTable() == null || mEvents.size() >= EVENT_UPPER_LIMIT) {
            return false;
        }
        mEvents.add(event);
        if (mLog != null) {
            mLog.d(TAG, "addEvent: %s", event);
        }
        return true;
    }

    @Override
    public void destroy() {
        mEvents.clear();
    }

    @Override
    public Object getUnderlyingProvider() {
        return mEvents;
    }

    @Override
    public void setForceSendEvents(boolean set) {
        mForceSendEvents = set;
    }
}
