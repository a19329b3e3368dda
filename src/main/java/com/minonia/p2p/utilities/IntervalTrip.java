package com.minonia.p2p.utilities;

/**
 * The interval tripper sets a one time flag each time the call time reaches or exceeds the specified
 * interval.
 */
public class IntervalTrip
{
	long lastTrip = 0;

	private long interval;

	public IntervalTrip(long interval)
	{
		this.interval = interval;
	}

	public boolean trip()
	{
		// lastTrip starts at 0, so the first call always trips.
		long currentTime = System.currentTimeMillis();

		if (currentTime - lastTrip >= interval)
		{
			lastTrip = currentTime;
			return true;
		}

		return false;
	}
}
