package com.minonia.android.instrumentation;

import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.Log;

/**
 * A place usage events go to (an analytics service, the data collector).
 */
public interface IImplementation {

    void initialise(IConfiguration config, Log logging);

    /**
     * @return true when the event was accepted
     */
    boolean addEvent(IEvent event);

    void destroy();

    Object getUnderlyingProvider();

    void setForceSendEvents(boolean set);
}
