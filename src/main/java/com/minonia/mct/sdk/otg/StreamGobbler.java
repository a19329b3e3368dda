/*
 * A thread that reads a stream line by line until it ends. Each line is tagged with the shell name
 * and passed to Debug.logOutput, then appended to the list or handed to the listener, whichever
 * the constructor supplied. It is started like any Thread, and the stream is closed once reading
 * stops.
 */
package com.minonia.mct.sdk.otg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler extends Thread {

    public interface OnLineListener {
        void onLine(String line);
    }

    private String shell = null;
    private BufferedReader reader = null;
    /**
     * Set only by the list constructor; the listener constructor leaves it null, and the other way
     * round.
     */
    private List<String> writer = null;
    private OnLineListener listener = null;

    public StreamGobbler(final String shell, final InputStream is, final OnLineListener listener) {
        this.shell = shell;
        this.reader = new BufferedReader(new InputStreamReader(is));
        this.listener = listener;
    }

    public StreamGobbler(final String shell, final InputStream is, final java.util.List<String> list) {
        this.shell = shell;
        this.reader = new BufferedReader(new InputStreamReader(is));
        this.writer = list;
    }

    @Override
    public void run() {
        try {
            String line = null;
            // readLine returns null at the end of the stream; an IOException also ends the loop,
            // and the lines already delivered are kept.
            while ( (line = reader.readLine()) != null) {
                Debug.logOutput(String.format("[%s] %s", shell, line));
                if (writer!=null) {
                    writer.add(line);
                }
                if (listener!=null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException ex) {
        }

        // Runs after both normal end and a read error, so the reader is closed either way.
        try {
            reader.close();
        } catch (IOException ex) {
        }

    }
}
