package com.selsaren.monitoring.statistic.memory.visitor;

import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/**
 * Visitor of the {@link com.selsaren.monitoring.statistic.memory.IMemoryStatistic} trees, called
 * back with the concrete type of each statistic that accepts it.
 *
 * @param <R> the type of the result of a visit
 */
public interface IMemoryStatisticVisitor<R> {

	/**
	 * @param statistic the statistic visited
	 * @return the result of the visit
	 */
	R visit(DefaultMemoryStatistic statistic);

}
