package com.bridato.syncdrive.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bridato.syncdrive.android.model.util.ExclusiveList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener list of the state receivers holds each listener once and can be walked while
 * listeners are removed.
 */
public class ExclusiveListTest {

    @Test
    public void holdsEachValueOnceAndKeepsAWalkGoingWhileValuesAreRemoved() {
        ExclusiveList<String> list = new ExclusiveList<String>();
        assertNotNull(list.add("a"));
        assertNotNull(list.add("b"));
        assertNull(list.add("a"));
        assertNotNull(list.add("c"));

        List<String> seen = new ArrayList<String>();
        for (ExclusiveList.Item<String> i = list.first(); i != null; i = i.next()) {
            seen.add(i.value());
            if (i.value().equals("a")) {
                // The current item and the next one go while the walk stands on "a".
                list.remove("a");
                list.remove("b");
            }
        }
        assertEquals(java.util.Arrays.asList("a", "c"), seen);
        assertEquals("c", list.first().value());
        assertNotNull(list.add("a"));
    }
}
