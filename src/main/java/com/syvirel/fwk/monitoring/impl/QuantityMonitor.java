package com.syvirel.fwk.monitoring.impl;

/**
 * Monitors a quantity recorded again and again (a duration, a count of records...), and gives its
 * indicators: "COUNT" (Long), the number of records, then, once one is recorded, "LATEST" (Long),
 * "TOTAL" (Long) and "AVG" (Double).
 */
public class QuantityMonitor {

	/** The name of the monitored quantity */
	protected final String name;

	/** The number of records */
	protected long count;

	/** The sum of the records */
	protected long total;

	/** The latest record */
	protected long latest;

	/**
	 * Constructor
	 * @param name the name of the monitored quantity
	 */
	public QuantityMonitor(String name) {
		this.name = name;
	}

	/**
	 * Records a value of the quantity.
	 * @param value the value
	 */
	public synchronized void record(long value) {
		count++;
		total += value;
		latest = value;
	}

	/**
	 * @param indicator "COUNT", "LATEST", "TOTAL" or "AVG"
	 * @return the value of the indicator, null before the first record (but COUNT) or for an
	 *         unknown indicator
	 */
	public synchronized Object getIndicator(String indicator) {
		// COUNT answers before any record, as 0.
		if ("COUNT".equals(indicator)) {
			return count;
		} else if (count == 0) {
			return null;
		}
		switch (indicator) {
		case "LATEST":
			return latest;
		case "TOTAL":
			return total;
		case "AVG":
			// The cast keeps the fraction: total 5 over count 2 gives 2.5, not 2.
			return (double) total / count;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return name;
	}

}
