package com.selsaren.monitoring.statistic.impl;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain {@link IMonitoringStatistic}: a node of a statistic tree with its children and attributes.
 *
 * @param <C> the type of the children
 */
public class MonitoringStatistic<C extends IMonitoringStatistic> implements IMonitoringStatistic {

	/** The child statistics */
	protected final List<C> children;
	/** The attributes, by name */
	protected final Map<String, IStatisticAttribute> attributes;

	/**
	 * The given collections are copied, so the builder that passes them may go on.
	 *
	 * @param children the child statistics
	 * @param attributes the attributes, by name
	 */
	public MonitoringStatistic(Collection<? extends C> children, Map<String, ? extends IStatisticAttribute> attributes) {
		// Copies taken here detach this statistic from the builder's later changes. The getters
		// return these copies themselves, so edits made through them alter this statistic.
		this.children = new ArrayList<>(children);
		// A HashMap accepts a null name.
		this.attributes = new HashMap<>(attributes);
	}

	@Override
	public Collection<C> getChildren() {
		return this.children;
	}

	@Override
	public Map<String, IStatisticAttribute> getAttributes() {
		return this.attributes;
	}

}
