package com.selsaren.monitoring.statistic;

import java.util.Collection;
import java.util.Map;

/**
 * Generic interface for nested statistic information on one instance of some class.
 * Such information can be read as:
 * <ol>
 * <li>A set of child instances, each individually implementing this interface.
 * The resulting set models a tree.</li>
 * <li>A set of key/value attributes for this instance, each associated with its
 * own formatter</li>
 * </ol>
 *
 */
public interface IMonitoringStatistic {

    /**
     * @return the child monitoring statistics
     */
    Collection<? extends IMonitoringStatistic> getChildren();

    /**
     * @return the map of statistic attributes for this statistic
     */
    Map<String,? extends IStatisticAttribute> getAttributes();

}
