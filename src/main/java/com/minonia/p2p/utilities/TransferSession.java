/*
 * Tracks bytes transferred and remaining for a session and keeps a sliding window of the newest
 * five (duration, bytes) samples. Rates and time estimates come from the window's summed tally,
 * not from the whole session. add raises bytesTransferred, but nothing here lowers bytesRemaining
 * after construction.
 */
package com.minonia.p2p.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for statistics during a network running time over several transfers.
 *
 */
public class TransferSession
{
	static final int SAMPLE_SET_SIZE = 5;

	List<Sample> sampleSet;

	/**
	 * Bytes remaining
	 */
	protected long bytesRemaining;

	/**
	 * Bytes transferred
	 */
	protected long bytesTransferred;

	protected long sessionStart;

	int sampleSetSize;

	public TransferSession(long bytesTransferred, long bytesRemaining)
	{
		sampleSet = new ArrayList<Sample>();
		this.bytesRemaining = bytesRemaining;
		this.bytesTransferred = bytesTransferred;
		this.sampleSetSize = SAMPLE_SET_SIZE;
	}

	public TransferSession()
	{
		this(0, 0);
	}

	public TransferSession(long bytesTransferred, long bytesRemaining, long duration, long bytes)
	{
		this(bytesTransferred, bytesRemaining);
		add(duration, bytes);
	}

	public void beginSession()
	{
		sessionStart = System.currentTimeMillis();
	}

	public long getSessionTime()
	{
		return System.currentTimeMillis() - sessionStart;
	}

	public long getBytesRemaining()
	{
		return bytesRemaining;
	}

	public long getBytesTransferred()
	{
		return bytesTransferred;
	}

	public long getTotalBytes()
	{
		return bytesRemaining + bytesTransferred;
	}

	public List<Sample> getSampleSet()
	{
		return sampleSet;
	}

	public void add(long duration, long bytes)
	{
		bytesTransferred += bytes;

		sampleSet.add(new Sample(duration, bytes));

		// After the sixth add the oldest sample is removed, so at most sampleSetSize samples stay
		// in the window.
		if (sampleSet.size() > sampleSetSize)
		{
			sampleSet.remove(0);
		}
	}

	public Sample getSampleTally()
	{
		// A fresh sample summing every sample in the window, such as durations 1000 and 1000 with
		// bytes 200000 and 300000, giving 2000 ms and 500000 bytes.
		Sample sample = new Sample(0, 0);
		for (Sample s : sampleSet)
		{
			sample.add(s.getDuration(), s.getBytes());
		}
		return sample;
	}

	public long getBytesPerSecond()
	{
		return getSampleTally().getBytesPerSecond();
	}

	public long calculateTimeRemaining(long bytes)
	{
		return getSampleTally().calculateTimeRemaining(bytes);
	}

	/**
	 * Inner non-static class, so each Sample needs an enclosing TransferSession.
	 */
	public class Sample
	{
		private long duration;

		private long bytes;

		public Sample(long duration, long bytes)
		{
			add(duration, bytes);
		}

		public void add(long duration, long bytes)
		{
			this.duration += duration;
			this.bytes += bytes;
		}

		public long getDuration()
		{
			return duration;
		}

		public long getBytes()
		{
			return bytes;
		}

		public long getBytesPerSecond()
		{
			// Scales bytes per millisecond to seconds. 500000 bytes over 2000 ms gives 250000.
			return this.duration < 0 || this.bytes < 0 ? 0 : (long)(1000f / this.duration * this.bytes);
		}

		/**
		 * @return The time in MS to transfer 1 byte.
		 */
		public float getMsPerByte()
		{
			// Zero bytes give infinity or NaN.
			return (float)this.duration / (float)this.bytes;
		}

		public long calculateTimeRemaining(long bytes)
		{
			// With 2000 ms for 500000 bytes (0.004 ms per byte), 1000000 bytes estimates 4000 ms.
			// A negative byte count yields 0.
			return bytes >= 0 ? (long)((float)bytes * getMsPerByte()) : 0;
		}
	}
}
