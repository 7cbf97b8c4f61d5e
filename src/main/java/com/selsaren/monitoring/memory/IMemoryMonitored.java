package com.selsaren.monitoring.memory;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * A component that reports the memory it holds.
 */
public interface IMemoryMonitored {

	/**
	 * @return the statistic of the memory held by this component and its parts
	 */
	IMemoryStatistic getMemoryStatistic();

}
