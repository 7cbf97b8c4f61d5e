/*
 * Concrete memory statistic node. It keeps the footprints, children and attributes handled by its
 * base class unchanged, and adds only the visitor call, so a visitor receives the node under its
 * concrete type.
 */
package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.Collection;
import java.util.Map;

/**
 * The memory statistic that {@link MemoryStatisticBuilder} builds.
 */
public class DefaultMemoryStatistic extends AMemoryStatistic {

	/**
	 * @see AMemoryStatistic#AMemoryStatistic(String, long, long, Collection, Map)
	 */
	public DefaultMemoryStatistic(String name, long onHeapFootPrint, long offHeapFootPrint,
			Collection<? extends IMemoryStatistic> children, Map<String, IStatisticAttribute> attributes) {
		super(name, onHeapFootPrint, offHeapFootPrint, children, attributes);
	}

	@Override
	public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
		// Returns the visitor's result as is; accept does not descend into the children, so
		// walking the tree is left to the visitor.
		return visitor.visit(this);
	}

}
