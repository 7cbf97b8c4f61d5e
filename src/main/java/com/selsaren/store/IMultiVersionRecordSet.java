package com.selsaren.store;

import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableRecordSetVersion;

import gnu.trove.map.TIntIntMap;

/**
 * The multi-version record set acts as the storage for the records of a partition, maybe for multiple versions.
 * New record are appended to the set of chunks for the last chunk. A record can be read using its row through the {@link IRecordSet} interface.
 * Rows might be deleted through the transaction of this record set, or updated by calling delete then
 * insert a new row in a transaction.
 */
public interface IMultiVersionRecordSet
		extends
			ITransactionalMultiVersion,
			ICompressibleMultiVersion,
			IDroppableComponent {

	// // // // IMULTI VERSION // // // //

	@Override
	ISquashableRecordSetVersion getMostRecentVersion();

	/**
	 * Commits the pending adds and deletes under the epoch, producing a version that later reads
	 * can rely on.
	 */
	@Override
	IRecordSetVersion commit(IEpoch epoch);

	// // // // ITRANSACTIONAL MULTI VERSION // // // //

	@Override
	IRecordSetTransaction getTransaction();

	/**
	 * Creates the transaction when none is running; rows are added and deleted only through this
	 * transaction.
	 */
	@Override
	IRecordSetTransaction getOrCreateTransaction();

	// // // // OTHERS // // // //

	/**
	 * @return The number of rows per chunk
	 */
	int getChunkSize();

	/**
	 * Set a procedure to be called by discarded chunks.
	 *
	 * @param procedure the procedure to be called when a chunk is discarded
	 */
	public void setDiscardProcedure(IDiscardChunkProcedure procedure);

	/**
	 * Free all allocated resources that this {@link IMultiVersionRecordSet} allocated. All
	 * the versions of this content should not be used after.
	 */
	Runnable destroy();

	/**
	 * @return all the associations of fields partitioned by a value like "product.currency -> CCY"
	 */
	TIntIntMap getPartitionedByValueMap();

	/** @return the base for this {@link IRecordSet}. */
	IRecordSet getBase();

}
