package com.minonia.storage.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferencesEndPointImplTest {

    static class Setting {
        String name;
        int level;
    }

    private PreferencesEndPoint newEndPoint() {
        return new PreferencesEndPointImpl(RuntimeEnvironment.getApplication(), "settings");
    }

    @Test
    public void settingsAreKeptAcrossInstances() {
        PreferencesEndPoint prefs = newEndPoint();
        prefs.saveBooleanPreference("wifi_only", true);
        prefs.saveLongPreference("last_sync", 42L);
        prefs.saveStringPreference("server", "127.0.0.1");
        Setting setting = new Setting();
        setting.name = "photos";
        setting.level = 3;
        prefs.putObject("setting", setting);

        PreferencesEndPoint again = newEndPoint();
        assertTrue(again.getBooleanPreference("wifi_only"));
        assertEquals(42L, again.getLongPreference("last_sync", 0L));
        assertEquals("127.0.0.1", again.getStringPreference("server"));
        assertEquals(3, again.getObject("setting", Setting.class).level);

        again.removePreference("wifi_only");
        assertFalse(prefs.getBooleanPreference("wifi_only"));
        assertEquals("", prefs.getStringPreference("absent"));
        assertNull(prefs.getObject("absent", Setting.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void objectReadAsAnotherClassIsRefused() {
        PreferencesEndPoint prefs = newEndPoint();
        prefs.saveStringPreference("setting", "[1,2]");
        prefs.getObject("setting", Setting.class);
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyKeyIsRefused() {
        newEndPoint().putObject("", new Setting());
    }
}
