package com.selsaren.monitoring.statistic.memory;

import com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

/**
 * Creation API for {@link IMemoryStatistic} instances.
 */
public interface IMemoryStatisticBuilder extends IMonitoringStatisticBuilder<IMemoryStatistic, IStatisticAttribute,IMemoryStatisticBuilder> {

	// name operator
	
	/**
	 * @param name the name of the statistic
	 * @return this builder
	 */
	IMemoryStatisticBuilder withName(String name);
	
	/**
	 * @param creator the creator class
	 * @return this builder
	 */
	IMemoryStatisticBuilder withCreatorClass(Class<?> creator);
	
	/**
	 * @param offHeapFootPrint the off-heap memory footprint
	 * @param onHeapFootPrint the on-heap memory footprint
	 * @return this builder
	 */
	IMemoryStatisticBuilder withMemoryFootPrint(long offHeapFootPrint, long onHeapFootPrint);
	
	
	/**
	 * Creates a new {@link IMemoryStatistic} instance.
	 * @return created instance
	 */
	@Override
	IMemoryStatistic build();
	
}
