package com.minonia.p2p.containers.settings;

import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Ringtones as they arrive from the peer in JSON.
 */
public class RingtonesTest {

    @Test
    public void ringtoneWithoutTheNotificationFlagIsNoNotification() throws Exception {
        Ringtones ringtones = new Ringtones(new JSONArray("[{\"title\":\"Bells\",\"mime\":\"audio/ogg\",\"path\":\"/sdcard/Ringtones/bells.ogg\"}]"));

        assertFalse("read as a notification sound", ringtones.getRingtones().get(0).isNotification());
    }
}
