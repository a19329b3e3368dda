package com.minonia.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonia.android.instrumentation.events.IEvent;
import com.minonia.util.LogImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InstrumentationManagerTest {

    @Test
    public void eventsReachTheDataCollector() {
        InstrumentationManager manager = new InstrumentationManager();
        manager.configure(new DataCollectorImplementation());
        manager.initialise(null, new LogImpl());
        manager.setLcid("en_US");

        assertTrue(manager.visitScreen("Intro"));
        Map<String, String> values = new HashMap<String, String>();
        values.put("origin", "target");
        values.put("empty", "");
        assertTrue(manager.addEvent("MCTAdditional", values));
        assertTrue(manager.addCustomEvent("app", "button", "start"));

        List<IEvent> events = (List<IEvent>) manager.getUnderlyingProvider();
        assertEquals(3, events.size());
        assertEquals("page", events.get(0).getTable());
        assertEquals("Intro", events.get(0).getValues().get("page"));
        assertEquals("visit", events.get(0).getValues().get("action"));
        assertEquals("en_US", events.get(0).getValues().get("lcid"));
        // Entries with an empty value are dropped.
        assertEquals(1, events.get(1).getValues().size());
        assertEquals("start", events.get(2).getValues().get("button"));

        manager.destroy();
        assertTrue(events.isEmpty());
    }
}
