package com.minonia.p2p.containers.datacollector.mdi;

import static org.junit.Assert.assertEquals;

import com.minonia.p2p.containers.datacollector.Base;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The URL clicks of a session's MDI collection, as they are handed over for upload.
 */
public class MdiUrlClicksTest {

    @Test
    public void sameUrlFromTwoPagesKeepsACountPerPage() {
        MdiDataCollection mdi = new MdiDataCollection("opco", "session");
        MdiUrlClicks clicks = mdi.getUrlClicks();
        clicks.add("home", "https://example.com/help", "2020-01-01T10:00:00Z");
        clicks.add("home", "https://example.com/help", "2020-01-01T10:01:00Z");
        clicks.add("summary", "https://example.com/help", "2020-01-01T10:02:00Z");

        Map<String, Integer> countByPage = new HashMap<>();
        for (Base record : clicks.getUrlClickObjects()) {
            URLClicks click = (URLClicks) record;
            countByPage.put(click.getUrlPageId(), click.getClickCount());
        }

        Map<String, Integer> expected = new HashMap<>();
        expected.put("home", 2);
        expected.put("summary", 1);
        assertEquals(expected, countByPage);
    }
}
