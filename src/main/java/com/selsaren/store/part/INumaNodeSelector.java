package com.selsaren.store.part;

import gnu.trove.map.TIntIntMap;

/**
 * Matches a partition id (on the current Node) to a NUMA node.
 */
public interface INumaNodeSelector  {
	
	/** Returns a numa node index, if number of numa node on the machine is cardinality of underlying partitioning */
	public int getNumaNode(int partitionId);
	
	/** cf {@link IPartitioning} */
	public boolean isImpliedBy(INumaNodeSelector other, TIntIntMap fieldMapping);
	

	/** cf {@link IPartitioning} */
	public int getCardinality();
	
}
