package com.minonia.p2p.utilities;

/**
 * Container for statistics during a network running time over several transfers.
 *
 */
public class TransferStats
{
	/**
	 * Remaining files to transfer.
	 */
	protected long remainingFiles;

	/**
	 * Transferred bytes
	 */
	protected long transferredBytes;

	/**
	 * Total time transferring.
	 */
	protected long sessionTime;

	protected long preProcessingTime;

	protected long postProcessingTime;

	public TransferStats(long sessionTime, long transferredBytes, long preProcessingTime, long postProcessingTime)
	{
		this.sessionTime = sessionTime;
		this.transferredBytes = transferredBytes;
		this.preProcessingTime = preProcessingTime;
		this.postProcessingTime = postProcessingTime;
	}

	/**
	 * Chains through the four-argument constructor, so pre- and post-processing times are zero.
	 */
	public TransferStats(long sessionTime, long transferredBytes, long remainingFiles)
	{
		this(sessionTime, transferredBytes, 0, 0);

		this.remainingFiles = remainingFiles;
	}

	public TransferStats(long remainingFiles)
	{
		this(0, 0, remainingFiles);
	}

	public TransferStats()
	{
		this(0);
	}

	/**
	 * @return Returns the preProcessingTime.
	 */
	public long getPreProcessingTime()
	{
		return preProcessingTime;
	}

	/**
	 * @return Returns the postProcessingTime.
	 */
	public long getPostProcessingTime()
	{
		return postProcessingTime;
	}

	public long getSessionTime()
	{
		return this.sessionTime;
	}

	/**
	 * @return Returns the transferedBytes.
	 */
	public long getTransferredBytes()
	{
		return transferredBytes;
	}

	public long getRemainingFiles()
	{
		return this.remainingFiles;
	}

	public long getBytesPerSecond()
	{
		return this.transferredBytes > 0 && this.sessionTime > 0 ? (long)((double)this.transferredBytes / (double)this.sessionTime * 1000D) : 0;
	}

	public long calculateMilliseconds(long numberOfBytesToTransfer, long toProcessingOperationsLeft)
	{
		// Per-operation processing cost is (pre + post) times the operations left; it is added
		// only when a transfer rate exists, otherwise the whole result is 0.
		long processingTime = (this.preProcessingTime + this.postProcessingTime) * toProcessingOperationsLeft;

		// Example: 1000 bytes in 500 ms is 2 bytes/ms, so 4000 bytes takes 2000 ms plus
		// processingTime.
		return this.transferredBytes > 0 && this.sessionTime > 0 && numberOfBytesToTransfer > 0 ? (long)(numberOfBytesToTransfer / ((double)this.transferredBytes / (double)this.sessionTime))
			+ processingTime
			: 0;
	}

	public long calculateMilliseconds(long numberOfBytesToTransfer)
	{
		long processingTime = 0;

		return this.transferredBytes > 0 && this.sessionTime > 0 && numberOfBytesToTransfer > 0 ? (long)(numberOfBytesToTransfer / ((double)this.transferredBytes / (double)this.sessionTime))
			+ processingTime
			: 0;
	}

	/**
	 * Add a sequence of bytes and the transfer time to the statics.
	 * @param numberOfBytes
	 * @param time
	 */
	public synchronized void add(long numberOfBytes, long time)
	{
		// Resets remainingFiles to 0 on every call.
		add(numberOfBytes, time, 0);
	}

	/**
	 * Add a sequence of bytes, transfer time and set the remaining files to the statics.
	 * @param numberOfBytes
	 * @param time
	 */
	public synchronized void add(long numberOfBytes, long time, long remainingFiles)
	{
		this.remainingFiles = remainingFiles;
		this.transferredBytes += numberOfBytes;
		this.sessionTime += time;
	}
}
