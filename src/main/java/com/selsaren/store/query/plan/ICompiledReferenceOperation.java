package com.selsaren.store.query.plan;

/**
 * Interface for compiled reference chain operations.
 */
public interface ICompiledReferenceOperation extends ICompiledPartitionOperation {

	/**
	 * @return true if the operation is owning, false otherwise
	 */
	public boolean isOwning();

	/**
	 * Get the from node of the reference.
	 * 
	 * @return The from node of the reference.
	 */
	public ITreeStoreNode getFromNode();
}
