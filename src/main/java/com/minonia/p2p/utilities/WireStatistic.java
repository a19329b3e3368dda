/*
 * Accumulates total bytes and milliseconds of transfers, derives an average rate and an expected
 * duration from those totals, and formats byte counts for display. Samples given to add or to the
 * two-argument constructor pass through a speed cap. Operations timed between beginOperation and
 * commitOperation are added as measured.
 */
package com.minonia.p2p.utilities;

import java.io.Serializable;
import java.text.DecimalFormat;

public class WireStatistic implements Serializable { 
    private static final long serialVersionUID = -1561768403698245434L;
    private static final long DEFAULT_CAPPED_SPEED = 1789;
    public static final long OTG_DEF_CAP_SPEED = 8738; 
    private long CAPPED_SPEED = DEFAULT_CAPPED_SPEED;
    long sessionBytes;
    long msPerSession;
    long transactionStartTime;
    long lastTransferTime;
    long lastTransferBytes;
    
    public WireStatistic() { }
    
    public WireStatistic(long msPerSession, long sessionBytes) {
        cappedIncrement(msPerSession, sessionBytes);
    }

    public long getSpeedCap() {
        return CAPPED_SPEED;
    }

    public void setSpeedCap(long speedCap) {
        // Only caps above the default of 1789 are kept; a smaller or equal value leaves the
        // current cap unchanged.
        if (speedCap > DEFAULT_CAPPED_SPEED) {
            this.CAPPED_SPEED = speedCap;
        }
    }
    
    public void beginOperation() {
        this.transactionStartTime = System.currentTimeMillis();
    }
    
    private void cappedIncrement(long milliseconds, long bytes) {
        // rates at or below the cap count as one millisecond at the capped speed
        if (milliseconds > 0 && ((bytes / milliseconds) > this.CAPPED_SPEED)) {
            this.msPerSession += milliseconds;
            this.sessionBytes += bytes;
        } else {
            this.msPerSession += 1;
            this.sessionBytes += CAPPED_SPEED;
        }
    }
        
    public long getSessionBytes() {
        return this.sessionBytes;
    }
    
    public synchronized void add(long milliseconds, long bytes) {
        cappedIncrement(milliseconds, bytes);
    }
    
    public synchronized void add(WireStatistic ws) {
        // The other statistic's totals are folded in as one sample, so they meet this instance's
        // cap.
        cappedIncrement(ws.msPerSession, ws.sessionBytes);
    }
    
    public String getAverageTransferRate() {
        return getTransferRate(this.msPerSession, this.sessionBytes);
    }
    
    /** returns file size in a pretty human format
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups counts whole powers of 1024: 1536 gives about 1.06, so group 1 and "1.5 KB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    String getTransferRate(long milliseconds, long bytes) {
        // 3072 bytes over 2000 ms is 1536 B/s, printed as "1.5 KB/s".
        double seconds = milliseconds/1000.0;
        if (seconds == 0)
            return "0 B/s";
        else 
            return readableFileSize((long)(bytes/seconds)) + "/s";
    }
    
    public long getSessionTime() {
        return msPerSession;
    }
    
    public void clear() { 
        transactionStartTime = 0;
        sessionBytes = 0;
        msPerSession = 0;
        lastTransferTime = 0;
        lastTransferBytes = 0;
    }
    
    public void commitOperation(long bytesTransferred) {
        // Acts only after beginOperation; clearing the start time makes a second commit without a
        // new begin do nothing.
        if(transactionStartTime != 0) {
            this.lastTransferTime = System.currentTimeMillis() - transactionStartTime;
            this.lastTransferBytes = bytesTransferred;
            sessionBytes += bytesTransferred;
            msPerSession += this.lastTransferTime;
            transactionStartTime = 0;
        }
    }
    
    public long getBytesPerSecond() {
        long bytesPerSecond = 0;
        if(sessionBytes > 0 && msPerSession > 0) {
            bytesPerSecond = (long)(((double)sessionBytes / msPerSession)*1000);
        }
        return bytesPerSecond;
    }
    
    /**
     * Calculates how much time in milliseconds will be needed to transfer "transferSize" bytes.
     * 
     * @param transferSize
     *            Size that should be transfered in bytes.
     * @return the ammount of milliseconds that will be needed to transfer the given size
     */
    public long calculateMilliseconds(final long transferSize) {
    	double bytesPerMillisecond = 0;
    	long result = 0;
    	if(sessionBytes > 0 && msPerSession > 0 && transferSize > 0) {
    		// Totals of 5000 bytes over 2000 ms give 2.5 bytes per ms, so 10000 bytes is estimated
    		// at 4000 ms; zero totals or size give 0.
    		bytesPerMillisecond = (double)sessionBytes / msPerSession;
    		result = (long) (transferSize / bytesPerMillisecond);
    	}
        return result;
    }
}
