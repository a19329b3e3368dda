/*
 * Groups (milliseconds, bytes) measurements into time buckets so rates reflect only recent
 * traffic. add keeps growing the newest bucket until its milliseconds reach timeInterval, then
 * opens a new one, and it drops the oldest bucket once there are more than maxIntervalBucket. Rate
 * and time estimates use the totals across all buckets. Both constructors seed one bucket so that
 * add always has a last element to read, which needs maxIntervalBucket to be at least 1.
 */
package com.minonia.p2p.utilities;

import java.util.ArrayList;
import java.util.List;

public class TransferStatistics
{
	List<TransferStatistic> statistics = new ArrayList<TransferStatistic>();

	protected final long timeInterval;

	protected final int maxIntervalBucket;

	public TransferStatistics(long timeInterval, int maxIntervalBucket, long milliseconds, long bytes)
	{
		this.timeInterval = timeInterval;
		this.maxIntervalBucket = maxIntervalBucket;
		this.statistics.add(new TransferStatistic(milliseconds, bytes));
	}

	public TransferStatistics(long timeInterval, int maxIntervalBucket)
	{
		this(timeInterval, maxIntervalBucket, 0, 0);
	}

	public long getTimeInterval()
	{
		return timeInterval;
	}

	public int getMaxIntervalBucket()
	{
		return maxIntervalBucket;
	}

	public void add(long milliseconds, long bytes)
	{
		TransferStatistic lastStatistic = this.statistics.get(this.statistics.size() - 1);
		// The check runs before adding, so a bucket can overshoot the interval. With an interval
		// of 1000, a bucket at 900 ms takes 300 more and reaches 1200, and the next add starts a
		// new bucket.
		if (lastStatistic.getMilliseconds() >= this.timeInterval)
		{
			this.statistics.add(new TransferStatistic(milliseconds, bytes));
		}
		else
		{
			lastStatistic.add(milliseconds, bytes);
		}
		if (this.statistics.size() > this.maxIntervalBucket)
		{
			this.statistics.remove(0);
		}
	}

	public TransferStatistic getTotal()
	{
		long milliseconds = 0;
		long bytes = 0;
		for (TransferStatistic t : this.statistics)
		{
			milliseconds += t.getMilliseconds();
			bytes += t.getBytes();
		}
		return new TransferStatistic(milliseconds, bytes);
	}

	public int getActualBucketCount()
	{
		return this.statistics.size();
	}

	public long getBytesPerSecond()
	{
		final TransferStatistic total = getTotal();
		// For example, 5000 bytes over 2000 ms gives 2500 bytes per second. It is 0 until both
		// totals are positive.
		return total.getBytes() > 0 && total.getMilliseconds() > 0 ? (long)((double)total.getBytes() / (double)total.getMilliseconds() * 1000D) : 0;
	}

	public long calculateMilliseconds(long numberOfBytesToTransfer)
	{
		final TransferStatistic total = getTotal();
		// Divides the bytes left by bytes per millisecond, so 10000 bytes at 2.5 per ms gives 4000
		// ms. It is 0 if any input is not positive.
		return total.getBytes() > 0 && total.getMilliseconds() > 0 && numberOfBytesToTransfer > 0 ? (long)(numberOfBytesToTransfer / ((double)total.getBytes() / total
			.getMilliseconds())) : 0;
	}

	/**
	 * Inner non-static bucket whose counters only grow through add.
	 */
	class TransferStatistic
	{
		private long milliseconds;

		private long bytes;

		public TransferStatistic(long milliseconds, long bytes)
		{
			this.milliseconds = milliseconds;
			this.bytes = bytes;
		}

		public long getMilliseconds()
		{
			return milliseconds;
		}

		public long getBytes()
		{
			return bytes;
		}

		public void add(long milliseconds, long bytes)
		{
			this.milliseconds += milliseconds;
			this.bytes += bytes;
		}
	}
}
