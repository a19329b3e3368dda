package com.minonia.p2p.helpers;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * A subclass of ByteArrayInputStream that supports being drip fed
 * to the client, with small payloads sent at regular intervals.
 *
 */
public class DripByteArrayInputStream extends ByteArrayInputStream {

    static final int DEFAULT_BUFFER_SIZE = 65536;
    static final byte DEFAULT_CONTENT = ' ';
    static final long DEFAULT_INTERVAL = 1000;   //1 second wait interval

    // Each 'Trip' payload
    final byte[] dripBuffer;

    // Should we drip?
    boolean enableDrip;

    // Time interval for successive trips (sends)
    private long interval;

    // Time the last drip fed the client
    long lastTrip = 0;

    // Asked after each drip whether dripping should continue
    public interface Callback {
        boolean trip();
    }

    // Provide this to manage the added features
    Callback callback;

    /**
     * While dripping, each read returns carriage returns (byte 13) from dripBuffer, whatever buf
     * holds.
     */
    public DripByteArrayInputStream(long interval, int size, byte content, Callback cb) {
        super(new byte[1]);
        dripBuffer = new byte[size];

        // Initialize our buffer with carriage returns
        Arrays.fill(dripBuffer, (byte) 13);

        this.interval = interval;
        enableDrip = true;
        callback = cb;
    }

    /**
     * Drip starts off, so buf is served like a plain ByteArrayInputStream until
     * setDripEnabled(true).
     */
    public DripByteArrayInputStream(byte[] buf, Callback cb) {
        this(DEFAULT_INTERVAL, DEFAULT_BUFFER_SIZE, DEFAULT_CONTENT, cb);
        enableDrip = false;
        setBuffer(buf);
    }

    public DripByteArrayInputStream() {
        this((Callback)null);
    }

    /**
     * Starts dripping over a one-byte buffer. Call setBuffer with the real payload before dripping
     * stops; otherwise the stream gives one zero byte and then ends.
     */
    public DripByteArrayInputStream(Callback cb) {
        this(DEFAULT_INTERVAL, DEFAULT_BUFFER_SIZE, DEFAULT_CONTENT, cb);

        byte dummyBuffer[] = new byte[1];
        setBuffer(dummyBuffer);
    }

    // Sets the callback consulted after each drip
    public void setCallback(Callback cb) {
        callback = cb;
    }

    // Accept a new buffer
    public synchronized void setBuffer(byte[] buf) {
        this.buf = buf;
        this.pos = 0;
        this.count = buf.length;
    }

    // Returns boolean indicating whether or not drip is enabled
    public synchronized boolean isDripEnabled() {
        return enableDrip;
    }

    // Change drip state
    public synchronized void setDripEnabled(boolean value) {
        enableDrip = value;
    }

    // Supports drip feeding
    @Override
    public synchronized int read(byte[] b, int off, int len) {
        // Execute as per normal
        if (!isDripEnabled()) {
            return super.read(b, off, len);
        }

        // asking for more drip? yes, trip the drip fantastic..
        return dripRead(b, off, len);
    }

    /// Reads the next Drip
    private int dripRead(byte[] b, int off, int len) {
        long lastTime = System.currentTimeMillis();

        // sleep until its time to trip again.. 
        if((lastTrip != 0)&&((lastTrip + interval) > lastTime)) {
            try {
                Thread.sleep((lastTrip + interval) - lastTime);
            } catch (InterruptedException e) {}
        }

        // Never copy more than the drip buffer holds
        if(len > dripBuffer.length) {
            // For example, len 100000 with the default buffer returns 65536 bytes.
            len = dripBuffer.length;
        }

        System.arraycopy(dripBuffer, 0, b, off, len);
        lastTrip = System.currentTimeMillis();

        if (callback != null) {
            // The callback decides whether the next read drips again. With no callback, dripping
            // continues until setDripEnabled(false).
            enableDrip = callback.trip();
        }

        return len;
    }
}
