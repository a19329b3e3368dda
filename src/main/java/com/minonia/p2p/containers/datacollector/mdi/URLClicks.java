package com.minonia.p2p.containers.datacollector.mdi;

import com.minonia.p2p.containers.datacollector.Base;

/**
 * The clicks on one URL of one page: how many and when the last was.
 */
public class URLClicks extends Base {

    public URLClicks(String sessionId, String opCo, String url, String pageId, int count, String clickTimeStamp) {
        setSessionId(sessionId);
        setOpCo(opCo);
        setStringValue(URL_CLICKED, url);
        setStringValue(URL_CLICK_PAGE_ID, pageId);
        setClickCount(count);
        setUrlClickTimeStamp(clickTimeStamp);
    }

    public String getUrlClicked() {
        return getStringValue(URL_CLICKED);
    }

    public String getUrlPageId() {
        return getStringValue(URL_CLICK_PAGE_ID);
    }

    public int getClickCount() {
        return getIntValue(URL_CLICK_COUNT);
    }

    public void setClickCount(int count) {
        setIntValue(URL_CLICK_COUNT, count);
    }

    public void setUrlClickTimeStamp(String clickTimeStamp) {
        setStringValue(URL_CLICK_TIMESTAMP, clickTimeStamp);
    }
}
