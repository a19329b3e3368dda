package com.minonia.p2p.containers.datacollector.mdi;

import com.minonia.p2p.containers.datacollector.Base;

import java.util.Date;

/**
 * One MDI error record: an error type with its message, its latest category code, how often it
 * happened and when it first did.
 */
public class MdiError extends Base {

    public MdiError(String sessionId, String opCo, String type, String message, String category, int count, Date timeStamp) {
        setSessionId(sessionId);
        setOpCo(opCo);
        setStringValue(ERROR_CODE, type);
        setStringValue(ERROR_MESSAGE, message);
        setErrorCategory(category);
        setCount(count);
        setDateValue(ERROR_TIMESTAMP, timeStamp);
    }

    public void setErrorCategory(String category) {
        setStringValue(ERROR_CATEGORY, category);
    }

    public int getErrorCount() {
        return getIntValue("error_count");
    }

    public void setCount(int count) {
        setIntValue("error_count", count);
    }
}
