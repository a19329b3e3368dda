package com.minonia.mct.sdk.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The shell the iOS OTG backup tools run in: batches in a one-off shell and in an interactive one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShellTest {

    @Test
    public void runsCommandsAndReportsOutputAndExitCodes() throws Exception {
        assertEquals(Arrays.asList("one", "two"), Shell.SH.run(new String[]{"echo one", "echo two"}));
        assertTrue(Shell.SH.available());
        assertNull(Shell.run("/nonexistent/shell", new String[]{"echo x"}, false));

        final List<String> lines = new ArrayList<>();
        final int[] exit = new int[2];
        final CountDownLatch done = new CountDownLatch(2);
        final int[] opened = {-1};
        Shell.Interactive shell = new Shell.Builder().setShell("sh").setWantSTDERR(false).setWatchdogTimeout(0)
                .open(new Shell.OnCommandResultListener() {
                    public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                        opened[0] = exitCode;
                    }
                });
        Shell.OnCommandLineListener listener = new Shell.OnCommandLineListener() {
            public void onLine(String line) {
                lines.add(line);
            }

            public void onCommandResult(int commandCode, int exitCode) {
                exit[commandCode] = exitCode;
                done.countDown();
            }
        };
        shell.addCommand(new String[]{"X=7", "echo value $X"}, 0, listener);
        shell.addCommand(new String[]{"echo last", "false"}, 1, listener);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shell.close();

        assertEquals(0, opened[0]);
        assertEquals(Arrays.asList("value 7", "last"), lines);
        assertEquals(0, exit[0]);
        assertEquals(1, exit[1]);
    }
}
