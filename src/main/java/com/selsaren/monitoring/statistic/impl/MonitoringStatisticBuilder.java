package com.selsaren.monitoring.statistic.impl;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;

/**
 * The generic builder for monitoring statistics
 *
 */
public class MonitoringStatisticBuilder extends GenericMonitoringStatisticBuilder<IMonitoringStatistic, IStatisticAttribute, MonitoringStatisticBuilder> {

}
