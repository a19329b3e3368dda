/*
 * Reads a process stream line by line on its own thread until end of stream or a read error. Each
 * line is logged with the shell name as a tag and handed to a list or to a line listener,
 * whichever the constructor received. The reader is closed when the loop ends.
 */
package com.minonia.mct.android.ui.launcher.iosotg;

import com.minonia.mct.sdk.otg.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler extends Thread {
    /**
     * Because it extends the SDK listener type, an instance also counts as that type;
     * IosOtgRetrieveBackup implements this interface for its stderr handlers.
     */
    public interface OnLineListener extends com.minonia.mct.sdk.otg.StreamGobbler.OnLineListener {
        public void onLine(String line);
    }
	
	private String shell = null;
	private BufferedReader reader = null;
	private List<String> writer = null;
	private OnLineListener listener = null;
	
	public StreamGobbler(String shell, InputStream inputStream, List<String> outputList) {
		this.shell = shell;
		this.reader = new BufferedReader(new InputStreamReader(inputStream));
		this.writer = outputList;
	}
	
	public StreamGobbler(String shell, InputStream inputStream, OnLineListener listener) {
		this.shell = shell;
		this.reader = new BufferedReader(new InputStreamReader(inputStream));
		this.listener = listener;
	}

	@Override
	public void run() {
        while (true) {
            String line = null;
            try {
                line = reader.readLine();
                if (line == null) break;

                Debug.logOutput(String.format("[%s] %s", shell, line));

                if (writer != null) {
                    writer.add(line);
                }

                if (listener != null) {
                    listener.onLine(line);
                }

            } catch (IOException e) {
                break;
            }
        }
        try { reader.close(); } catch (IOException e) {}
	}
}
