package com.minonia.p2p.utilities;

/**
 * The name the launcher uses for the wire statistic that measures the link speed between the
 * phones and estimates transfer times.
 */
public class BandWidthCalculator extends WireStatistic {

    private static final long serialVersionUID = 1L;
}
