package com.minonia.mct.sdk.otg;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs commands in a command shell ("sh", or "su" where the device is rooted) and reports what
 * they print. SH and SU run a batch of commands and return the output lines; Interactive keeps
 * one shell open and runs queued batches in it, reporting each output line and each batch's exit
 * code to the batch's listener.
 */
public class Shell {

    private static final String MARKER = "-SHELL-DONE-";

    /**
     * Runs the commands in a new shell process and waits for it to end.
     *
     * @return the standard output lines, or null when the shell could not be run
     */
    public static List<String> run(String shell, String[] commands, boolean wantStderr) {
        List<String> output = Collections.synchronizedList(new ArrayList<String>());
        try {
            ProcessBuilder pb = new ProcessBuilder(shell);
            pb.redirectErrorStream(wantStderr);
            Process process = pb.start();
            StreamGobbler out = new StreamGobbler(shell + "-", process.getInputStream(), output);
            StreamGobbler err = wantStderr ? null : new StreamGobbler(shell + "*", process.getErrorStream(), (List<String>) null);
            out.start();
            if (err != null) {
                err.start();
            }
            DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
            try {
                for (String command : commands) {
                    Debug.logCommand(String.format("[%s+] %s", shell, command));
                    stdin.write((command + "\n").getBytes("UTF-8"));
                }
                stdin.write("exit\n".getBytes("UTF-8"));
                stdin.flush();
                stdin.close();
            } catch (IOException e) {
                // the shell may have exited on one of the commands already
            }
            process.waitFor();
            out.join();
            if (err != null) {
                err.join();
            }
            process.destroy();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return new ArrayList<String>(output);
    }

    /** The plain shell. */
    public static class SH {
        public static List<String> run(String[] commands) {
            return Shell.run("sh", commands, false);
        }

        public static boolean available() {
            List<String> out = run(new String[]{"echo " + MARKER});
            return out != null && out.contains(MARKER);
        }
    }

    /** The superuser shell of a rooted device. */
    public static class SU {
        public static List<String> run(String[] commands) {
            return Shell.run("su", commands, false);
        }

        /**
         * True when "su" runs and its commands run as root (uid 0).
         */
        public static boolean available() {
            List<String> out = run(new String[]{"id"});
            if (out != null) {
                for (String line : out) {
                    if (line.toLowerCase(Locale.US).contains("uid=0")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The version the su binary reports: its internal (numeric) version with true, its
         * display version with false; null when su does not answer.
         */
        public static String version(boolean internal) {
            List<String> out = Shell.run(internal ? "su" : "sh",
                    new String[]{internal ? "su -V" : "su -v"}, false);
            if (out != null) {
                for (String line : out) {
                    if (line.trim().length() > 0) {
                        return line.trim();
                    }
                }
            }
            return null;
        }
    }

    /** Called once an interactive shell has been opened (exit code 0) or failed to open. */
    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    /** Gets each output line of a batch, then the batch's exit code. */
    public interface OnCommandLineListener extends StreamGobbler.OnLineListener {
        void onCommandResult(int commandCode, int exitCode);
    }

    /** Exit code reported when the shell could not be started or died. */
    public static final int SHELL_DIED = -2;

    public static class Builder {
        private String shell = "sh";
        private boolean wantStderr = false;
        private StreamGobbler.OnLineListener stderrListener;
        private int watchdogTimeout = 0;

        public Builder setShell(String shell) {
            this.shell = shell;
            return this;
        }

        public Builder setWantSTDERR(boolean wantStderr) {
            this.wantStderr = wantStderr;
            return this;
        }

        public Builder setOnSTDERRLineListener(StreamGobbler.OnLineListener listener) {
            this.stderrListener = listener;
            return this;
        }

        /**
         * Seconds a batch may run before the shell is closed; 0 lets it run for ever.
         */
        public Builder setWatchdogTimeout(int seconds) {
            this.watchdogTimeout = seconds;
            return this;
        }

        public Builder setMinimalLogging(boolean minimal) {
            Debug.setDebug(!minimal);
            return this;
        }

        public Interactive open(OnCommandResultListener listener) {
            return new Interactive(this, listener);
        }
    }

    public static class Interactive {
        private static class Batch {
            final String[] commands;
            final int code;
            final OnCommandLineListener listener;

            Batch(String[] commands, int code, OnCommandLineListener listener) {
                this.commands = commands;
                this.code = code;
                this.listener = listener;
            }
        }

        private final LinkedBlockingQueue<Batch> queue = new LinkedBlockingQueue<Batch>();
        private final Object lock = new Object();
        private final int watchdogTimeout;
        private Process process;
        private DataOutputStream stdin;
        private Batch current;
        private Integer currentExit;

        Interactive(Builder builder, OnCommandResultListener listener) {
            watchdogTimeout = builder.watchdogTimeout;
            try {
                ProcessBuilder pb = new ProcessBuilder(builder.shell);
                pb.redirectErrorStream(builder.wantStderr);
                process = pb.start();
                stdin = new DataOutputStream(process.getOutputStream());
                new StreamGobbler(builder.shell + "-", process.getInputStream(), new StreamGobbler.OnLineListener() {
                    @Override
                    public void onLine(String line) {
                        onOutput(line);
                    }
                }).start();
                if (!builder.wantStderr) {
                    new StreamGobbler(builder.shell + "*", process.getErrorStream(), builder.stderrListener).start();
                }
            } catch (IOException e) {
                process = null;
            }
            // The first batch runs no command: its end, once the shell has answered, reports the open.
            addCommand(new String[0], 0, listener == null ? null : new OnCommandLineListener() {
                @Override
                public void onLine(String line) {
                }

                @Override
                public void onCommandResult(int commandCode, int exitCode) {
                    listener.onCommandResult(commandCode, exitCode, null);
                }
            });
            if (process != null) {
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runQueue();
                    }
                }, "ShellInteractive");
                worker.setDaemon(true);
                worker.start();
            }
        }

        public boolean isRunning() {
            if (process == null) {
                return false;
            }
            try {
                process.exitValue();
                return false;
            } catch (IllegalThreadStateException e) {
                return true;
            }
        }

        /**
         * Queues the commands to run, in order, in this shell; the listener gets their output
         * lines and then the exit code of the last one (SHELL_DIED if the shell is gone).
         */
        public void addCommand(String[] commands, int code, OnCommandLineListener listener) {
            if (process == null) {
                if (listener != null) {
                    listener.onCommandResult(code, SHELL_DIED);
                }
                return;
            }
            queue.add(new Batch(commands, code, listener));
        }

        public void close() {
            if (process != null) {
                process.destroy();
            }
        }

        private void onOutput(String line) {
            synchronized (lock) {
                if (current != null && line.startsWith(MARKER)) {
                    try {
                        currentExit = Integer.valueOf(line.substring(MARKER.length()).trim());
                    } catch (NumberFormatException e) {
                        currentExit = SHELL_DIED;
                    }
                    lock.notifyAll();
                    return;
                }
                if (current != null && current.listener != null) {
                    current.listener.onLine(line);
                }
            }
        }

        private void runQueue() {
            while (true) {
                Batch batch;
                try {
                    batch = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                int exit = SHELL_DIED;
                synchronized (lock) {
                    current = batch;
                    currentExit = null;
                    try {
                        for (String command : batch.commands) {
                            Debug.logCommand("[interactive+] " + command);
                            stdin.write((command + "\n").getBytes("UTF-8"));
                        }
                        stdin.write(("echo " + MARKER + "$?\n").getBytes("UTF-8"));
                        stdin.flush();
                        long deadline = watchdogTimeout > 0 ? System.currentTimeMillis() + watchdogTimeout * 1000L : 0;
                        while (currentExit == null && isRunning()) {
                            long wait = deadline == 0 ? 500 : Math.min(500, deadline - System.currentTimeMillis());
                            if (wait <= 0) {
                                close();
                                break;
                            }
                            lock.wait(wait);
                        }
                        if (currentExit != null) {
                            exit = currentExit;
                        }
                    } catch (IOException e) {
                        exit = SHELL_DIED;
                    } catch (InterruptedException e) {
                        return;
                    } finally {
                        current = null;
                    }
                }
                if (batch.listener != null) {
                    batch.listener.onCommandResult(batch.code, exit);
                }
            }
        }
    }
}
