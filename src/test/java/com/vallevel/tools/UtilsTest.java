package com.vallevel.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/**
 * Dates written as text by the core tools.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void aTimeInAnotherZoneIsNotMarkedAsUtc() {
        // midnight UTC is one in the morning at GMT+1
        assertEquals("19700101T010000", Utils.toUtc(0L, TimeZone.getTimeZone("GMT+01:00")));
    }
}
