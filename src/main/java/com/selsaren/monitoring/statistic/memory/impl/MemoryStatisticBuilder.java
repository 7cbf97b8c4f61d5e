package com.selsaren.monitoring.statistic.memory.impl;

import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.GenericMonitoringStatisticBuilder;
import com.selsaren.monitoring.statistic.impl.StringStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * The builder of the memory statistics.
 */
public class MemoryStatisticBuilder
		extends GenericMonitoringStatisticBuilder<IMemoryStatistic, IStatisticAttribute, IMemoryStatisticBuilder>
		implements IMemoryStatisticBuilder {

	/** Name of the attribute holding the name of the creator class */
	protected static final String CREATOR_CLASS = "creatorClass";

	/** The name of the statistic, that of the creator class if null */
	protected String name;
	/** The class that created the statistic */
	protected Class<?> creatorClass;
	/** Bytes held off the heap by the monitored instance itself */
	protected long offHeapFootPrint;
	/** Bytes held on the heap by the monitored instance itself */
	protected long onHeapFootPrint;

	@Override
	public IMemoryStatisticBuilder withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public IMemoryStatisticBuilder withCreatorClass(Class<?> creator) {
		this.creatorClass = creator;
		return this;
	}

	@Override
	public IMemoryStatisticBuilder withMemoryFootPrint(long offHeapFootPrint, long onHeapFootPrint) {
		// Off-heap comes first here, the reverse of the statistic constructor's order.
		this.offHeapFootPrint = offHeapFootPrint;
		this.onHeapFootPrint = onHeapFootPrint;
		return this;
	}

	/**
	 * Builds the statistic: the footprints given here are those of the instance itself, and the
	 * statistic adds those of its children to them.
	 */
	@Override
	public IMemoryStatistic build() {
		// This works on a copy, so adding the creator class leaves the builder's own attributes
		// unchanged, and build can run again.
		final Map<String, IStatisticAttribute> attributes = new HashMap<>(this.attributes);
		String name = this.name;
		if (this.creatorClass != null) {
			// This replaces any attribute of that name set on the builder.
			attributes.put(CREATOR_CLASS, new StringStatisticAttribute(this.creatorClass.getName()));
			// An explicit name wins. The name stays null when neither a name nor a creator class
			// is given.
			if (name == null) {
				name = this.creatorClass.getSimpleName();
			}
		}
		return new DefaultMemoryStatistic(name, this.onHeapFootPrint, this.offHeapFootPrint, this.children, attributes);
	}

}
