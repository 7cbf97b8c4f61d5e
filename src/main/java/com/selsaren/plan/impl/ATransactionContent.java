package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.syvirel.fwk.IPair;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ITransactionContent} used as a generic base for concrete transaction contents.
 * 
 * 
 */
public abstract class ATransactionContent extends AGenericTransactionContent {

	/** Store this content targets */
	protected final IMultiVersionStore baseStore;

	/** List of partition ids this transaction content holds records for */
	protected final TIntList availablePartitionIds;

	/**
	 * Transaction content related to each partition affected by the transaction this transaction content is linked to.
	 * <p>
	 * This container contains <code>null</code> keys for all the partitions for which there is nothing to transfer.
	 */
	protected final List<IPartitionTransactionContent> partitionsContent;

	/**
	 * Constructor.
	 * 
	 * @param baseStore store for which this transaction content is created
	 * @param format used to store the records in this transaction content
	 * @param selectionId id of the selection that produced this update
	 * @param selection base selection of which this transaction content is responsible
	 */
	public ATransactionContent(IMultiVersionStore baseStore, IByteRecordFormat format, int selectionId, ISelection selection) {
		// Flattening instructions are built from the store metadata before the partition contents
		// are created.
		super(format, selectionId, createFlatteningInstructions(baseStore.getMetadata(), selection));

		this.baseStore = baseStore;

		// Partition ids and contents come from one call so both lists stay consistent.
		final IPair<TIntList, List<IPartitionTransactionContent>> partitionsInformations = createAvailablePartitionIdsAndContent(baseStore);
		this.availablePartitionIds = partitionsInformations.getLeft();
		this.partitionsContent = partitionsInformations.getRight();
	}

	/**
	 * Creates the list containing the list of partition ids available in this transaction content (i.e. partition ids present in <b>every data structure</b> of this content) and
	 * the list of transactions for each of these partitions.
	 * 
	 * @param store base store on which the table this transaction gets data from is bound
	 * @return a pair containing the list of available partition ids and the list of transactions for each partition
	 */
	protected abstract IPair<TIntList, List<IPartitionTransactionContent>> createAvailablePartitionIdsAndContent(IMultiVersionStore store);

	/** {@inheritDoc} */
	@Override
	public TIntList getAvailablePartitionIds() {
		return availablePartitionIds;
	}

	/** {@inheritDoc} */
	@Override
	public IPartitionTransactionContent getPartitionContent(int partitionId) {
		// The id check comes first because the content list holds null entries for partitions with
		// nothing to transfer.
		if (availablePartitionIds.contains(partitionId)) {
			// The partition has content: return it
			return partitionsContent.get(partitionId);
		} else {
			// No content for this partition: just return null
			return null;
		}

	}

	/** {@inheritDoc} */
	@Override
	public int getSelectionId() {
		return selectionId;
	}

	/**
	 * Creates an array of flattening instructions for the fields defined in the given selection.
	 * <p>
	 * This instruction array is used to transform the records read from a partition into records part of the selection.
	 * <p>
	 * This example shows how the implementation works with the following selection:
	 * <ul>
	 * <li>SELECTION: { "storeA.field1", "parentStore.subStore.field2" }</li>
	 * <li>SELECTION column positions: { 0, 1 }</li>
	 * <li>STORE: { "storeA.field1", "storeB.field1", *parentStore.subStore* {"field2", "field3"} }</li>
	 * <li>STORE column positions: { 0, 1, 2, {2.0, 2.1} }</li>
	 * <li>FLATTENING instructions: { 0, 2.0 }</li>
	 * </ul>
	 * 
	 * @param metadata used to map fields with array indices
	 * @param selection a selection
	 * @return the flattening instructions for the fields of the selection
	 */
	protected static int[] createFlatteningInstructions(IStoreMetadata metadata, ISelection selection) {
		/*
		 * Create a list for all the selection fields, then use FlattenInstructionCreator.createInstructions(IStoreMetadata, List<String>)
		 * to compute the instructions
		 */
		final List<ISelectionField> fields = selection.getFields();
		// Field expressions are collected in selection order, so instruction i matches selection
		// column i.
		final List<String> selectionFields = new ArrayList<String>(fields.size());
		for (ISelectionField field : fields) {
			selectionFields.add(field.getExpression());
		}
		// For example fields storeA.field1 and parentStore.subStore.field2 give instructions 0 and
		// 2.0.
		return FlattenInstructionCreator.createInstructions(metadata, selectionFields);
	}

	/**
	 * Returns basic information about this object.
	 * 
	 * @return basic information about this object
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Transaction content[store = ");
		sb.append(baseStore.toString());
		sb.append(", available partitions = ");
		sb.append(availablePartitionIds);
		sb.append("]");
		return sb.toString();
	}
}
