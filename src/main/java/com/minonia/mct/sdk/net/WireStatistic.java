/*
 * Accumulates total bytes and elapsed milliseconds across timed transfers. beginOperation marks a
 * start time and commitOperation adds the elapsed time and byte count. add merges another
 * instance's totals. Rates and time estimates are all derived from these two running sums.
 */
package com.minonia.mct.sdk.net;

import android.os.SystemClock;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * You use this to measure the amount of time and bytes transferred.
 */
public class WireStatistic implements Serializable
{
	long msPerSession;
	long transactionStartTime;
	long sessionBytes;
	long lastTransferTime = 0;
	long lastTransferBytes = 0;


	public WireStatistic()
	{
	}
	public WireStatistic(long milliseconds, long bytes)
	{
		msPerSession = milliseconds;
		sessionBytes = bytes;
	}
	public void beginOperation()
	{
		transactionStartTime = SystemClock.uptimeMillis();
	}
	public long getSessionBytes()
	{
		return sessionBytes;
	}
	public synchronized void add(WireStatistic oStats)
	{
		msPerSession += oStats.msPerSession;
		sessionBytes += oStats.sessionBytes;
	}
	public String getAverageTransferRate()
	{
		return getTransferRate(msPerSession, sessionBytes);
	}
	public static String readableFileSize(long size) {
		if(size <= 0) return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Picks the 1024-based unit. For 1536, log10(1536)/log10(1024) is about 1.06, which
		// truncates to 1, giving "1.5 KB".
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.##").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	// Output like: "34 B/s, 25 KB/s, 133 MB/s, etc"
	String getTransferRate(long milliseconds, long byteCount)
	{
		long bytesPerSecond = 0;
		double dms = milliseconds/1000.0;
		if (dms ==0) return "0 B/s";
		// For 10000 bytes over 2000 ms, dms is 2.0 and the rate is 5000, formatted as "4.88 KB/s";
		// zero milliseconds returns "0 B/s" before dividing.
		bytesPerSecond = (long)((double)byteCount / dms);
		return readableFileSize(bytesPerSecond) + "/s";
	}
	public long getSessionTime()
	{
		return msPerSession;
	}
	public void clear()
	{
		transactionStartTime = sessionBytes = msPerSession = lastTransferTime = lastTransferBytes = 0;
	}
	public void commitOperation(long bytes)
	{
		// A commit without a matching beginOperation is ignored. Resetting the start to 0 also
		// makes a second commit for the same operation a no-op.
		if (transactionStartTime != 0)
		{
			lastTransferTime = SystemClock.uptimeMillis() - transactionStartTime;
			lastTransferBytes = bytes;
			sessionBytes += bytes;
			msPerSession += lastTransferTime;
			transactionStartTime = 0;
		}
	}
	public long getBytesPerSecond()
	{
		long rate = 0;
		if (sessionBytes > 0 && msPerSession > 0)
		{
			double bytesPerMs = sessionBytes / (double)msPerSession;
			rate = (long) (bytesPerMs * 1000.0);
		}
		return rate;
	}
	public long calculateMilliseconds(long bytes)
	{
		long approxMs = 0;
		if (sessionBytes > 0 && msPerSession > 0)
		{
			if (bytes > 0)
			{
				double countedRate = sessionBytes / (double)msPerSession;
				// Scales by the session average: 10000 bytes in 2000 ms is 5 bytes per ms, so 1000
				// bytes estimates to 200 ms. The result is 0 when there is no history or no
				// positive byte count.
				approxMs = (long)((double)bytes / countedRate);
			}
		}
		return approxMs;
	}
}
