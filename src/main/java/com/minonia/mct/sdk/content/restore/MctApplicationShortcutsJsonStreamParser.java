package com.minonia.mct.sdk.content.restore;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.minonia.mct.sdk.content.extraction.MctJsonStreamParser;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.ApplicationShortcut;
import com.minonia.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the shortcuts file that AppShortcutsExtractor writes,
 * {"application_shortcuts.sync":[{"package_name":..,"short_label":..,"apps_icon":..}, ...]},
 * back into ApplicationShortcut objects.
 */
public class MctApplicationShortcutsJsonStreamParser extends MctJsonStreamParser {

    private static final String CATEGORY = "application_shortcuts.sync";

    public MctApplicationShortcutsJsonStreamParser(Log log) {
        super(log);
    }

    /**
     * Returns the shortcuts read so far; a read error is reported to the progress and ends the
     * read.
     */
    public ArrayList<ApplicationShortcut> importShortcuts(RestoreCategoryInfo info, TransferProgress progress) {
        ArrayList<ApplicationShortcut> result = new ArrayList<>();
        if (info == null || info.getFilePath() == null) {
            return result;
        }
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(new FileInputStream(info.getFilePath()), "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!CATEGORY.equals(name)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    ApplicationShortcut shortcut = new ApplicationShortcut();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (reader.peek() == JsonToken.STRING) {
                            shortcut.setStringValue(key, reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    result.add(shortcut);
                    progress.categoryProgress(CATEGORY, new ProgressInfo(result.size(), info.getCategoryCount()));
                }
                reader.endArray();
            }
            reader.endObject();
        } catch (IOException | IllegalStateException e) {
            mLog.e(TAG, "importShortcuts", e);
            progress.categoryError(CATEGORY, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
