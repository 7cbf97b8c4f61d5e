package com.selsaren.monitoring.statistic.memory;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.Collection;
import java.util.Map;

/**
 * Extension of {@link IMonitoringStatistic} to hold memory footprint and usage information.
 * 
 */
public interface IMemoryStatistic extends IMonitoringStatistic {
	
    // child methods
    
    @Override
    Collection<? extends IMemoryStatistic> getChildren();
    
    /**
     * Append a list of nodes as children of this node.
     * @param children  : The children to be appended
     * @return this node to which the child  is appended
     */
    IMemoryStatistic append(IMemoryStatistic ... children);

    /**
     * Append a list of nodes as children of this node.
     * @param children  : The children to be appended
     * @return this node to which the child  is appended
     */
    IMemoryStatistic append(Collection<? extends IMemoryStatistic> children);

    //attribute methods
    
    @Override
    Map<String,IStatisticAttribute> getAttributes();

    /**
     * @return the name of the monitored instance.
     */
    String getName();
    
    /**
     * @return the memory occupation in the off-heap memory in bytes.
     */
    long getOffHeapFootPrint();
    
    /**
     * @return the memory occupation in the on-heap memory in bytes.
     */
    long getOnHeapFootPrint();
    
    /**
     * Replaces the whole child list, unlike append, which adds to it.
     */
    void setChildren(Collection<IMemoryStatistic> children);
    
    /**
     * Replaces the whole attribute map rather than merging into it.
     */
    void setAttributes(Map<String,IStatisticAttribute> attributes);
    
    /**
     * @param name the name of the monitored instance
     */
    void setName(String name);
    
    /**
     * Footprint values are in bytes, matching getOnHeapFootPrint.
     */
    void setOnHeapFootPrint(long onHeapFootPrint);
    
    /**
     * Off-heap size is kept apart from the on-heap size; it is also measured in bytes, matching
     * getOffHeapFootPrint.
     */
    void setOffHeapFootPrint(long offHeapFootPrint);
    
    /**
     * @return how this instance responds to a visitor
     */
    <R> R accept(IMemoryStatisticVisitor<R> visitor);
    
}
