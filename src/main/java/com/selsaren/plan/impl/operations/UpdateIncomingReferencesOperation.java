package com.selsaren.plan.impl.operations;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.plan.impl.APartitionUpdateConsumer;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IReferencingRowsProcedure;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.timing.impl.StopWatch;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Propagates the changes made to the target partition of a reference to the owner records referencing them.
 * The modified target records are gathered in batches, the referencing owner rows are looked up through the
 * {@link IConcreteReferenceTransaction} and marked as updated in the owner partition update.
 */
public class UpdateIncomingReferencesOperation extends AIncomingTransactionOperation<UpdateIncomingReferencesOperation.Consumer> {
	
	public static final String TIMER_PERFORM = "incr-incomingrefupdate";	

	static {
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	public UpdateIncomingReferencesOperation(IMultiVersionDatastoreSchema schema, IMultiVersionStore initialStore) {
		super(TIMER_PERFORM, schema, initialStore);
	}
	
	@Override
	protected ForkJoinTask<?> createTask(
			IMultiVersionStorePartition targetPartition, 
			IConcreteReferenceTransaction reference, 
			Consumer consumer,
			IMultiVersionStorePartition uncommittedPartition) {
		
		// Positions of the target store's key fields; compared with the reference's target fields
		// to pick the procedure.
		final int[] keyFields = targetPartition.getStoreMetadata().getStoreFormat().getKeyFields();
		final int[] referenceFields = reference.getReference().getMetadata().getTargetFields();
		// When every referenced field is part of the target key, an updated record keeps its
		// referenced values, so the simpler procedure is enough.
		if(containsAll(keyFields, referenceFields)) {
			return new SimpliedIncomingProcedure(
					targetPartition, 
					reference, 
					consumer,
					uncommittedPartition);
		}
		
		return new IncomingProcedure(
				targetPartition, 
				reference, 
				consumer,
				uncommittedPartition
				);
	}
	
	@Override
	protected Consumer createConsummer(CountedCompleter<?> parent, IStorePartitionUpdate targetPartitionTransaction) {
		return new Consumer(parent, targetPartitionTransaction);
	}
	
	protected static class IncomingProcedure extends AIncomingProcedure<Consumer> implements IStorePartitionUpdate.IProcedure {
		
		private static final long serialVersionUID = 7588155645641383348L;

		/**
		 * Number of gathered target keys after which the referencing rows are looked up in one
		 * call.
		 */
		protected final int BATCH_SIZE = 128;
	
		protected final ArrayList<int[]> updatedTargetKeys = new ArrayList<>(BATCH_SIZE);
		
		protected final IMultiVersionStorePartition droppedPartition;
		
		public IncomingProcedure(
				IMultiVersionStorePartition targetPartition, 
				IConcreteReferenceTransaction concreteReference, 
				Consumer consumer,
				IMultiVersionStorePartition droppedPartition
				) {
			super(targetPartition, concreteReference, consumer);
			this.droppedPartition = droppedPartition;
		}

		@Override
		public void recordAdded(int targetRecordId) {
			// The referenced field values are read with the deleted-aware reader, so they can
			// still be read once the record is gone.
			final int[] updatedTargetKey = targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(
					targetRecordId, reference.getReference().getMetadata().getTargetFields());
			triggerUpdate(updatedTargetKey);
		}		

		@Override
		public void recordDeleted(int targetRecordId) {
			// Just like upon creation, a deleted target record means an update of the owner records referencing it
			final int[] updatedTargetKey = targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(
					targetRecordId, reference.getReference().getMetadata().getTargetFields());
			triggerUpdate(updatedTargetKey);
		}

		@Override
		public void recordUpdated(int deletedRecordId, int addedRecordId) {
			final int[] singleTargetFields = reference.getReference().getMetadata().getTargetFields();
			final int[] addedTargetKey = targetPartitionRecordSetTransaction
					.readDictionarizedFieldsDeleted(addedRecordId, singleTargetFields);

			// Same id on both sides: only one key to look up, so the second read is skipped.
			if(deletedRecordId == addedRecordId) {
				// The same row may be given as both the deleted and the added record
				triggerUpdate(addedTargetKey);
				return;
			}
			final int[] deletedTargetKey = targetPartitionRecordSetTransaction
					.readDictionarizedFieldsDeleted(deletedRecordId, singleTargetFields);
		
			// Update Reference if needed
			final boolean sameReferenceFields = Arrays.equals(addedTargetKey, deletedTargetKey);
			// When the referenced values changed, owners of the old values must be updated too;
			// when they are equal one lookup covers both.
			if(!sameReferenceFields) {
				triggerUpdate(deletedTargetKey);
			}
			
			triggerUpdate(addedTargetKey);
		}
		
		/**
		 * Adds the target key to the list of keys to update. If the list is full, triggers an update that
		 * batches all the gathered keys.
		 */
		protected void triggerUpdate(int[] updatedTargetKey) {
			updatedTargetKeys.add(updatedTargetKey);

			// Flush the buffer once it reaches the batch size
			if (updatedTargetKeys.size() >= BATCH_SIZE) {
				triggerUpdate();
			}
		}
		
		@Override
		public void complete() {
			// Flushes the keys left below the batch size; without it the last partial batch would
			// never reach the consumer.
			triggerUpdate();
		}
		
		protected void triggerUpdate() {
			if (!updatedTargetKeys.isEmpty()) {
				reference.getReferencingRows(updatedTargetKeys, new IReferencingRowsProcedure() {
					@Override
					public void execute(int targetPoint, final TIntArrayList ownerRows) {
						// Targets with no referencing owner rows are skipped, so the consumer
						// never gets a null or empty list.
						if (null != ownerRows && !ownerRows.isEmpty()) {
							consumer.updateReference(ownerRows, reference);
						}
					}
				});
				// Cleared only after the lookup, so the keys being looked up are not changed
				// during the call.
				updatedTargetKeys.clear();
			}
		}
		
		@Override
		public void compute() {
			// Consume removed partition
			if(droppedPartition != null) {
				final int[] targetFields = reference.getReference().getMetadata().getTargetFields();
				final int numFields = targetFields.length;
				droppedPartition.getMostRecentVersion().getRecords().scan(new IRecordProcedure() {

					@Override
					public boolean process(int partitionIndex, IRecordReader record) {
						final int[] targetRecord = new int[numFields];
						for (int i = 0; i < numFields; i++) {
							// Values are read as raw ints from the record, in the order of the
							// reference's target fields, to match the keys read from the
							// transaction.
							targetRecord[i] = record.readInt(targetFields[i]);
						}
						triggerUpdate(targetRecord);
						// Returning true keeps the scan going over all records.
						return true;
					}

					@Override
					public void complete() { }
					
				});
			}
			
			// Consume transaction
			targetPartition.getOrCreateTransaction().getImpact().execute(this);
		}
		
	}
	
	/**
	 * Optimized path for when all reference fields are PK of the target partition.
	 * In this case, when recordUpdated is called, old record and new record
	 * have the same PK, so no need to check for distinct partial keys.
	 */
	protected static class SimpliedIncomingProcedure extends IncomingProcedure {

		private static final long serialVersionUID = 1L;
		
		public SimpliedIncomingProcedure(
				IMultiVersionStorePartition targetPartition,
				IConcreteReferenceTransaction concreteReference,
				Consumer consumer,
				IMultiVersionStorePartition droppedPartition
				) {
			super(
					targetPartition, 
					concreteReference, 
					consumer,
					droppedPartition);
			// Holds by construction in createTask; checked again when assertions are enabled.
			assert containsAll(
					targetPartition.getStoreMetadata().getStoreFormat().getKeyFields(), 
					concreteReference.getReference().getMetadata().getTargetFields());
		}

		@Override
		public void recordUpdated(int deletedRecordId, int addedRecordId) {
			final int[] singleTargetFields = reference.getReference().getMetadata().getTargetFields();
			// The key cannot differ between the deleted and the added record here, so only the
			// added one is looked up.
			final int[] addedTargetKey = targetPartitionRecordSetTransaction.readDictionarizedFieldsDeleted(addedRecordId, singleTargetFields);
			triggerUpdate(addedTargetKey);
		}
	}
	
	/**
	 * True when every element is present in l; true for an empty elements array.
	 */
	protected static boolean containsAll(int[] l, int[] elements) {
		for(int e:elements) {
			if(!QfsArrays.contains(l, e)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Marks the referencing owner rows as updated in the owner partition update.
	 */
	protected static class Consumer extends APartitionUpdateConsumer<TIntArrayList> {
		
		public Consumer(CountedCompleter<?> parent, IStorePartitionUpdate _ownerPartitionTransaction) {
			super(parent, _ownerPartitionTransaction);
		}

		/**
		 * Submits the owner rows referencing updated target records.
		 * 
		 * @param referencingRows
		 *            the owner rows referencing the updated target records
		 * @param ref
		 *            the reference through which the rows were found
		 */
		public void updateReference(TIntArrayList referencingRows, IConcreteReferenceTransaction ref) {
			// The reference argument is not used; rows go through the common consumer path.
			accept(referencingRows);
		}

		@Override
		public void process(TIntArrayList referencingRows) {
			final int size = referencingRows.size();
			final IStorePartitionUpdate ownerPartitionTransaction = targetPartitionUpdate;
			for (int i = 0; i < size; i++) {
				final int ownerRecordId = referencingRows.getQuick(i);
				// An owner row is marked as updated in place, with the same id as deleted and
				// added record.
				ownerPartitionTransaction.recordUpdated(ownerRecordId, ownerRecordId);
			}
		}
	}

}
