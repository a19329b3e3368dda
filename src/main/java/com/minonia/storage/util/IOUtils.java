/*
 * Lists a directory by running the shell command ls -a and turning each output line into a File.
 * Lines pass an existence check and an optional FileFilter. getFile joins the directory and the
 * name. closeQuietly closes a stream and ignores IOException.
 */
package com.minonia.storage.util;

import com.minonia.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class IOUtils {

    private static final String TAG = "IOUtils";

    /**
     * A null argument is allowed and does nothing.
     */
    public static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (final IOException e) {
                // ignored
            }
        }
    }

    /**
     * Returns null when ls cannot be started or when the array copy fails twice. An empty
     * directory gives an empty, non-null array. If reading fails midway, the files collected
     * before the error are still returned, because the list exists before the loop starts.
     */
    public static File[] listFiles(final Log log, final String path, final FileFilter filter) {
        java.lang.Process p = null;
        BufferedReader buffReader = null;
        List<File> files = null;
        try {
            // With -a the output also holds "." and "..", which are skipped before reaching the
            // filter.
            p = Runtime.getRuntime().exec(new String[] { "ls", "-a", path });
            buffReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            files = new ArrayList<File>();
            while ((line = buffReader.readLine()) != null) {
                if (".".equals(line) || "..".equals(line)) {
                    continue;
                }
                final File file = getFile(path, line);
                // Each name from ls is checked again with exists(), so lines that do not resolve
                // to an existing path are dropped.
                if (file != null && file.exists()) {
                    if (filter == null || filter.accept(file)) {
                        files.add(file);
                    }
                }
            }
        } catch (final OutOfMemoryError e) {
            log.e(TAG, "OutOfMemoryError in listFiles()", e);
        } catch (final Throwable throwable) {
            log.e(TAG, "Throwable in listFiles()", throwable);
        } finally {
            if (null != buffReader) {
                try {
                    buffReader.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
            if (p != null) {
                // destroy() ends the child process even when it has not finished writing output.
                p.destroy();
            }
        }
        if (files != null) {
            log.d(TAG, "dir: %s, accepted files.len: %d", path, files.size());
            // At most two copies are tried, with System.gc() after each OutOfMemoryError; if both
            // fail, the method falls through and returns null.
            for (int i = 0; i < 2; i++) {
                try {
                    return files.toArray(new File[0]);
                } catch (final OutOfMemoryError e) {
                    System.gc();
                    log.e(TAG, "OutOfMemoryError in toArray()", e);
                }
            }
        }
        log.d(TAG, "can't read from : %s", path);
        return null;
    }

    protected static File getFile(final String dir, final String name) {
        File file = null;
        if (dir != null && name != null) {
            final String path;
            // A directory "/sdcard/" or "/sdcard" with the name "a.txt" gives "/sdcard/a.txt" in
            // both cases; a null directory or name gives null, which listFiles skips.
            if (dir.endsWith(File.separator)) {
                path = String.format("%s%s", dir, name);
            } else {
                path = String.format("%s%s%s", dir, File.separator, name);
            }
            file = new File(path);
        }
        return file;
    }

}
