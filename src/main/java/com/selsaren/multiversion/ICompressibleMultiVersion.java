package com.selsaren.multiversion;

/**
 * Defines a data structure that evicts old epochs by compressing them to free up memory.
 */
public interface ICompressibleMultiVersion extends IMultiVersion {

	/**
	 * Saves memory used by old epochs by compressing them (which may
	 * have a cost at read time if the same epoch is frequently used).
	 * 
	 * @param notCurrentEpoch - if true, will only compress epochs that are older than the current epoch
	 */
	void compress(boolean notCurrentEpoch);

}
