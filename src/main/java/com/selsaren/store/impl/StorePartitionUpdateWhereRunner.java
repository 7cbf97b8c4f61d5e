package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IPrimaryRecordIndexTransaction;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.impl.arrays.DictionaryProxyReadableArray;
import com.selsaren.store.impl.arrays.DictionaryProxyWritableArray;
import com.selsaren.store.impl.arrays.MarkedPositionsProxyWritableArray;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.CopyOnWriteWritableArray;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.transaction.ITransactionManager;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

/**
 * Runs a given UpdateWhere procedure by running the query it is based on
 * recomputing the dictionarized records using the wrapped writable array
 * and checking if the marked fields were updated.
 * There are three possible execution cases:
 * <ol>
 * <li>
 * The input record set is a {@link IInPlaceWritableRecordSet} to be updated in-place using
 * {@link IInPlaceWritableRecordSet#setRow(int)}
 * and this situation is handled through different routines:
 * <ul>
 * <li> {@link #updateRecordInPlace(int)} performs the main in place record update </li>
 * <li> {@link #onMarkedFieldChangedWhileInPlaceUpdate(int)} a specific routine when in place update
 * discovered that the marked fields were really updated
 * </li>
 * </ul>
 * </li>
 * <li>Delete then add:
 * <ul>
 * <li> {@link #updateRecordViaDeleteAdd(int)} performs the main delete + add (added when record is
 * written where appropriate) record update, writing into a {@link CopyOnWriteWritableArray}.
 * </li>
 * <li> {@link #onMarkedFieldUnchangedInDeleteAdd(int, IRecordReader, IRecordReader)} a specific
 * routine when delete + add discovered that marked fields were not updated
 * </li>
 * </ul>
 * </li>
 * <li>
 * Delete then add in the case the Add can be done in a non blocking way:
 * <ul>
 * <li> Still same methods but we don't do the "real" add
 * but a simple non blocking {@link StoreTransaction#submitRecordNonBlocking(IRecordReader)}.
 * </li>
 * <li> If the update can be done no further processing is needed and update is fully done,
 * else, reschedules updateWhere again executing via a call to {@link StorePartitionTransaction#submitUpdateWhereNonBlocking(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo)}
 * </li>
 * </ul>
 * </li>
 * </ol>
 */
public class StorePartitionUpdateWhereRunner {
	/**
	 * Convenience record modification class
	 */
	protected final StorePartitionTransaction target;
	/**
	 * Same record set as target.records; deletes and reads of a row go through it, not through a
	 * copy.
	 */
	protected final IRecordSetTransaction records;
	
	// info and execution info
	protected final StorePartitionContent content;
	protected final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo executionInfo;
	
	/**
	 * For field actual update
	 */
	protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;
	
	// indexes
	protected final IMultiVersionPrimaryRecordIndex primaryKeyIndex;
	/**
	 * Null whenever the partition has no primary key index; every use below checks for null first.
	 */
	protected final IPrimaryRecordIndexTransaction keyTransaction;

	// write strategies !
	protected final IStorePartitionUpdate storePartitionUpdate;
	/**
	 * Shared by all rows: run() moves it with setRow before each row, so it is only valid for the
	 * row being processed.
	 */
	protected final IInPlaceWritableRecordSet inPlaceWritableRecordSet;

	// write proxies to avoid garbage
	protected final MarkedPositionsProxyWritableArray positionMarkerProxy;
	/**
	 * Reused for every row instead of allocating wrappers per record; each row rebinds them with
	 * setUnderlying.
	 */
	protected final DictionaryProxyReadableArray dictWrapperForSelectedFields;
	protected final DictionaryProxyWritableArray dictWrapperForWriting;

	// single update write strategy in case of delete/add
	protected final StorePartitionTransaction.StorePartitionSingleUpdate singleUpdate;

	public StorePartitionUpdateWhereRunner(
			StorePartitionTransaction target,
			StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo,
			IStorePartitionUpdate storePartitionUpdate) {
		this.target = target;
		this.records = target.records;
		this.storePartitionUpdate = storePartitionUpdate;
		this.executionInfo = updateWhereExecutionInfo;
		this.content = target.base.content;

		// creates the underlying record writing format if we have to copy the DB records
		final IRecordFormat storeRecordFormat = target.base.store.getMetadata().getStoreFormat().getRecordFormat();

		// we use execution info update where info to update
		IUpdateWhereInfo updateWhereInfo = updateWhereExecutionInfo.getUpdateWhereInfo();

		// used to run update where transaction
		updateWhereProcedure = updateWhereInfo.getUpdateWhereProcedure();

		// uses primary key index
		this.primaryKeyIndex = content.keyIndex;
		// The key index transaction is taken once here and reused for every row this runner
		// visits.
		this.keyTransaction = primaryKeyIndex == null ? null : primaryKeyIndex.getOrCreateTransaction();

		// write proxies to avoid garbage
		this.positionMarkerProxy = new MarkedPositionsProxyWritableArray(records, getFieldsToMarkForUpdateWhere());
		this.dictWrapperForSelectedFields = new DictionaryProxyReadableArray(updateWhereInfo.getReadDictionnaries());
		this.dictWrapperForWriting = new DictionaryProxyWritableArray(updateWhereInfo.getWriteDictionnaries(), storeRecordFormat);

		// Taken once; whether a given row can be written in place is asked per row in run().
		this.inPlaceWritableRecordSet = records.getInPlaceUpdatableRecordSet();
		
		this.singleUpdate = new StorePartitionTransaction.StorePartitionSingleUpdate(target.base.mvStorePartition);
	}

	/**
	 * Runs the query on the current snapshot
	 */
	protected ICursor runUpdateWhereQuery() {
		// When rows is null the query scans the whole partition; otherwise only these rows are
		// candidates.
		final TIntArrayList rows = executionInfo.rows;
		final ICompiledQuery query = executionInfo.updateWhereInfo.getQuery();
		
		final IMatchingRowsHolder matchingRowsHolder = query.createResultHolder();
		if (rows != null) {
			matchingRowsHolder.setMatchingRowsForRoot(target.getPartitionId(), rows);
		}
		// The query runs against the partition transaction, so rows written earlier in this same
		// run can be seen by later steps.
		return query.run(target, ICompiledQuery.WITHOUT_PARAMETER, matchingRowsHolder);
	}

	/**
	 * Gets fields to mark to detect changes for a updateWhere query. Changes in such fields result
	 * in update that must be propagated to indexes or references declared over this store metadata.
	 */
	protected int[] getFieldsToMarkForUpdateWhere() {
		//TODO per query marked fields ?
		final TIntSet markedIndices = new TIntHashSet();
		
		// adds partitioning fields
		markedIndices.addAll(target.base.store.getMetadata().getPartitioning().getPartitioningFields());
		
		// add index and key fields
		markedIndices.addAll(target.base.indexedFields);
		
		// add owner fields for all references
		final List<IReferenceMetadata> refMetadatas = target.base.store.getMetadata().getReferencesMetadata();
		// Stores without references return no metadata list; skip rather than fail.
		if (refMetadatas != null) {
			for (IReferenceMetadata refMetadata : refMetadatas) {
				markedIndices.addAll(refMetadata.getOwnerFields());
			}
		}
		// The set drops duplicates, so a field that is both partitioning and indexed is marked
		// once; the array order is unspecified.
		return markedIndices.toArray(new int[markedIndices.size()]);
	}

	/**
	 * Strategy when an in place update was done with changed marked values
	 * Strategy to use transaction capabilities to delete and add to ensure
	 * everything is clean !
	 * @return true if update was cancelled
	 */
	protected boolean onMarkedFieldChangedWhileInPlaceUpdate(int row) {

		// Gets old marked values
		final IRecordReader previousRecord = positionMarkerProxy.getOldMarkedValuesRecord();

		// update keys, indexes and references in the case the primary key is updated
		if (keyTransaction != null) {
			// Re-indexes the old key to Integer.MAX_VALUE, used here as a value outside any real
			// row, so the old key no longer points at this row before the row is deleted.
			target.transferKeyInBuffer(previousRecord);
			keyTransaction.index(target.keyBuffer, Integer.MAX_VALUE);
		}

		// deletes indexes
		target.deleteRecordPrimaryFieldIndexes(previousRecord);

		// delete secondary indexes
		for (IMultiVersionSecondaryRecordIndex fieldIndex : content.writeSecondaryIndexes) {
			/* Does not fire partition update when secondary indexes are handled - the partition
			 * update will handle is. */
			fieldIndex.getOrCreateTransaction()
				.remove(previousRecord, row);

		}

		// deletes underlying record
		records.delete(row);
		// Only notify when a partition update listener was given; the delete itself always
		// happens.
		if (storePartitionUpdate != null) {
			storePartitionUpdate.recordDeleted(row);
		}

		// clone current record and resubmit it
		final IRecordReader newRecordDictionarized = inPlaceWritableRecordSet.cloneInPlace();
		// The clone reads the same row: the delete only marks it in the transaction's deletions,
		// so its values are still there when the resubmitted record is added.
		return resubmitUpdatedRecord(row,  newRecordDictionarized);
	}

	/**
	 * Strategy when delete add was done with no re-delete: uses delete add fir all operation
	 */
	protected void onMarkedFieldUnchangedInDeleteAdd(int row, IRecordReader newRecordDictionarized, IRecordReader previousRecord) {
		// With a primary key index the add below replaces the row through the key, so an explicit
		// delete is needed only without one.
		if (this.primaryKeyIndex == null) {
			// implies remove it
			target.deleteRecord(row, previousRecord, singleUpdate);
		}
		// adds new dictionarized record to underlying store
		target.addRecord(newRecordDictionarized, singleUpdate);

		// recordUpdated needs both the deleted and the added row; if the add wrote nothing, the
		// assert expects the single update to be empty.
		if (this.storePartitionUpdate != null && this.singleUpdate.isRecordUpdated()) {
			storePartitionUpdate.recordUpdated(
					this.singleUpdate.deletedRow,
					this.singleUpdate.addedRow);
		} else {
			// this may happen if nothing is written for the moment
			assert this.storePartitionUpdate == null || this.singleUpdate.isEmpty() : "storePartitionUpdate: " + this.storePartitionUpdate + ", previousRecord: " + previousRecord;
		}

		// singleUpdate is shared across rows and must be cleared before the next row uses it.
		singleUpdate.reset();
	}

	/**
	 * Basic in place update method
	 * Calls user update where procedure and then notify if field marked were really updated
	 * except if they are updated in the case of primary key field change
	 * @param row
	 * @return true if update where must be stopped !
	 */
	protected boolean updateRecordInPlace(int row){
		// wraps underlying array to write to the underlying row
		this.dictWrapperForWriting.setUnderlying(inPlaceWritableRecordSet);
		// The marker copies old marked values before the procedure writes, so they stay readable
		// after the in-place write.
		this.positionMarkerProxy.setUnderlyingCopy(this.dictWrapperForWriting, row);

		// run update where procedure
		updateWhereProcedure.execute(this.dictWrapperForSelectedFields, this.positionMarkerProxy);
		
		// needs new underlying if marked index updated
		if (this.positionMarkerProxy.hasModifiedMarkedPositions()) {
			// requires new run of query from the row indicated by the current record
			return onMarkedFieldChangedWhileInPlaceUpdate(row);
		}
		// No marked field changed: the in-place write is final and no index work is needed.
		return false;
	}

	/**
	 * Delete then add method:
	 * Deletes the record then add it for a non blocking insertion Or else performs regular add by
	 * delegating the call to
	 * {@link #onMarkedFieldUnchangedInDeleteAdd(int, IRecordReader, IRecordReader)}
	 * @return true if update where must be stopped !
	 */

	protected boolean updateRecordViaDeleteAdd(final int row){
		// The stored record stays untouched; writes go to the copy-on-write wrapper until the
		// delete/add decides.
		final IRecordReader previousRecord = records.read(row);
		final CopyOnWriteWritableArray writeTarget = new CopyOnWriteWritableArray(previousRecord);
		
		IRecordReader newRecordDictionarized = writeTarget;
		this.dictWrapperForWriting.setUnderlying(writeTarget);
		this.positionMarkerProxy.setUnderlyingNonCopy(this.dictWrapperForWriting);

		// run update where procedure
		updateWhereProcedure.execute(this.dictWrapperForSelectedFields, this.positionMarkerProxy);

		// The procedure wrote nothing: nothing is deleted, added or reported for this row.
		if(writeTarget.hasWrittenSomething() == false){
			// if nothing is written nothing is updated in the DB
			// so we do not do the delete/add when not necessary
			return false;
		}
		
		// now we know if we have written anything
		if(this.positionMarkerProxy.hasModifiedMarkedPositions()) {
			// deletes the previous record
			target.deleteRecord(row, previousRecord, storePartitionUpdate);
			// then tries to add the updated one without blocking
			return resubmitUpdatedRecord(row, newRecordDictionarized);
		} else{
			// in this case fields which may depend on others are not updated
			// so we can do it here
			onMarkedFieldUnchangedInDeleteAdd(row, newRecordDictionarized, previousRecord);
			// Unchanged marked fields keep the row in place in the indexes, so the scan continues.
			return false;
		}
	}
	
	/**
	 * Generic method to resubmit the record and run again this update where if necessary
	 * @param row
	 * @param newRecordDictionarized
	 * @return true if run must be stopped
	 */
	protected boolean resubmitUpdatedRecord(int row, IRecordReader newRecordDictionarized){
		// A failed non-blocking submit means the add could not be done now; the rest of the range
		// is rescheduled from row + 1 with the same end and candidate rows, and this run stops so
		// no row is handled twice.
		if(!target.base.store.getOrCreateTransaction().submitRecordNonBlocking(newRecordDictionarized)) {
			
			// submission failed: reschedule the update where from the next row
			// BY DELEGATING IT TO THE WRITE QUEUE !
			this.target.submitUpdateWhereNonBlocking(new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(
					this.executionInfo.updateWhereInfo,
					row + 1,
					executionInfo.getEndRowRange(),
					executionInfo.rows));
			return true;
		}
		return false;
	}

	/**
	 * Main method to run !
	 */
	protected void run() {
		// Rows from the cursor are checked against the execution range, since a rescheduled run
		// starts mid-range but re-runs the same query.
		final ICursor cursor = runUpdateWhereQuery();
		while (cursor.next()) {
			final int row = cursor.getCurrentRow();
			
			// skip row not in range
			if (row < executionInfo.getStartRowRange()) {
				continue;
			}
			
			// stops if row not in range
			if (row >= executionInfo.getEndRowRange()) {
				// Rows past the end of the range end the whole run, not just this row, which
				// assumes the cursor returns rows in ascending order.
				return;
			}
			
			// Rows deleted earlier in this run, or by the delete/add path, can still come back
			// from the cursor.
			if (!records.exists(row)) {
				
				// skip dead rows !
				continue;
			}

			// access current values: includes only dictionaries received from updateQuery
			final IRecordReader currentRecordDict = cursor.getRecord();
						
			// exposes the current selected values to the procedure
			this.dictWrapperForSelectedFields.setUnderlying(currentRecordDict);
			
			// sets row for in place update wrapper
			this.inPlaceWritableRecordSet.setRow(row);
			
			// True when the row was handed off through the write queue; the rescheduled unit then
			// handles the remaining rows.
			boolean shouldStopAtThisRow;
			if (this.inPlaceWritableRecordSet.isInPlaceWriteCurrentRowSupported()) {
				shouldStopAtThisRow = updateRecordInPlace(row);
			} else {
				shouldStopAtThisRow = updateRecordViaDeleteAdd(row);
			}
			
			// Stopping here is what keeps rescheduled work and this loop from both processing the
			// same rows.
			if(shouldStopAtThisRow){
				break;
			}
			
		}
	}
}
