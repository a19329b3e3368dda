/*
 * Reads a settings JSON dump into a Settings object. parseSettings walks the top-level object and
 * hands the "wallpapers" and "wifis" values to helpers. Each helper fills one Wallpaper or Wifi
 * through the inherited handleStringPairArray and sets it on Settings inside a single-element
 * container. The reader is never closed here, so the caller keeps ownership of the stream.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MctSettingsJsonStreamParser extends MctJsonStreamParser
{
    private static final String TAG = "MctSettingsJsonStreamParser";

    public MctSettingsJsonStreamParser(Log log)
    {
        super(log);
    }

    /**
     * Input that does not start with an object yields an empty Settings.
     */
    public Settings parseSettings(InputStream inputStream) throws IOException
    {
        Settings settings = new Settings();
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

        mLog.v(TAG, "(start parse dump) ");

        // Unknown top-level names have their values skipped so the remaining keys are still read.
        if (peekNextToken(reader).equals(JsonToken.BEGIN_OBJECT))
        {
            reader.beginObject();
            while (peekNextToken(reader).equals(JsonToken.NAME))
            {
                String name = reader.nextName();
                if (name.equals("wallpapers"))
                {
                    parseWallpaper(reader, settings);
                }
                else if (name.equals("wifis"))
                {
                    parseWifis(reader, settings);
                }
                else
                {
                    reader.skipValue();
                }
            }
        }

        mLog.v(TAG, "(end parse dump) ");
        return settings;
    }

    private void parseWallpaper(JsonReader reader, Settings settings) throws IOException
    {
        Wallpaper wallpaper = new Wallpaper();
        // If the key appears again, a new container replaces the earlier one.
        handleStringPairArray(reader, wallpaper);
        WallPapers wallpapers = new WallPapers();
        wallpapers.getWallpapers().add(wallpaper);
        settings.setWallpapers(wallpapers);
    }

    private void parseWifis(JsonReader reader, Settings settings) throws IOException
    {
        Wifi wifi = new Wifi();
        // As with wallpapers, a repeated "wifis" key replaces the earlier container.
        handleStringPairArray(reader, wifi);
        Wifis wifis = new Wifis();
        wifis.getWifis().add(wifi);
        settings.setWifis(wifis);
    }
}
