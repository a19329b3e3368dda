package com.minonia.mct.android.ui.launcher.iosotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The iOS OTG backup run, with the device's tools as small scripts in the app's library folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IosOtgBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void tool(File dir, String name, String body) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes("UTF-8"));
        f.setExecutable(true);
    }

    @Test
    public void backupRunEndsWithSuccess() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = tmp.newFolder("lib").getPath();
        }
        File lib = new File(info.nativeLibraryDir);
        tool(lib, "libusbmuxdd.so", "[ \"$1\" = -X ] || echo 'client_process in CONNECTED state'");
        tool(lib, "libideviceid.so", "echo DEVICE_ID=abc123");
        tool(lib, "libidevicebackup2.so", "echo 'Backup Successful'");

        final List<String> results = new ArrayList<>();
        final String dir = new File(tmp.getRoot(), "backup").getPath();
        final IosOtgRetrieveBackup backup = IosOtgRetrieveBackup.getInstance(context);
        Thread run = new Thread(() -> backup.doIosOtgBackup(dir, new IosOtgRetrieveBackup.OnBackupResultListener() {
            public void onBackupStatus(int exitCode, String payload) {
            }

            public void onBackupResult(int exitCode, String payload) {
                results.add(exitCode + " " + payload);
            }

            public void onBackupDeviceID(String deviceID) {
                results.add(deviceID);
            }

            public void onBackupPercentage(int percentage) {
            }
        }));
        run.setDaemon(true);
        run.start();
        run.join(60000);

        assertFalse("the backup run did not end", run.isAlive());
        assertEquals("[abc123, 1 SUCCESS]", results.toString());
    }
}
