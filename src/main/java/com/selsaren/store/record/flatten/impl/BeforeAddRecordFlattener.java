package com.selsaren.store.record.flatten.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IBeforeAddRecordFlattener;
import com.selsaren.store.record.impl.SingleRowWritableRecordBlock;
import com.selsaren.store.ref.IConcreteReference;

/**
 * See {@link IBeforeAddRecordFlattener}
 */
public class BeforeAddRecordFlattener extends RecordFlattener implements IBeforeAddRecordFlattener {

	/**
	 * Record being flattened; it stands in for the base store rows, which are never read from the
	 * partition.
	 */
	protected IRecordReader record;
	/**
	 * The one-element row array always holds 0, so the base store is seen as a single row at index
	 * 0.
	 */
	protected final int[] row = new int[] { 0 };
	protected final boolean[] isBaseStore;
	protected SingleRowWritableRecordBlock writeBlock;

	/**
	 * Constructor
	 * @param basePartition The base store partition
	 * @param instructions The flatten instructions
	 * @param targetFormat The format of the target store
	 */
	public BeforeAddRecordFlattener(IStorePartitionView basePartition, int[] instructions, IRecordFormat targetFormat) {
		super(basePartition, instructions, targetFormat);
		// The single-row block is reused by every flatten call, so a returned record is only valid
		// until the next call.
		this.writeBlock = new SingleRowWritableRecordBlock(format);

		// Move-back positions copy the partition of an earlier position, so more than position 0
		// can point at the base store. They are matched by store name, not by identity.
		final boolean[] isBaseStore = new boolean[partitionStack.length];
		// Marks the stack positions that point at the base store
		final String baseStoreName = partitionStack[0].getStore().getMetadata().getName();
		for (int i = 0; i < isBaseStore.length; ++i) {
			isBaseStore[i] = partitionStack[i].getStore().getMetadata().getName().equals(baseStoreName);
		}
		this.isBaseStore = isBaseStore;

	}


	/**
	 * Sets the record to flatten
	 * @param record The record to flatten
	 */
	protected void setRecord(IRecordReader record) {
		this.record = record;
	}

	/**
	 * Base store fields come from the record being added rather than from stored rows, since that
	 * record is not in the store yet.
	 */
	@Override
	protected void transfer(int stackPosition, int[] currentRows, IWritableRecordBlock<?> destination, int numRows) {
		if (!isBaseStore[stackPosition]) {
			super.transfer(stackPosition, currentRows, destination, numRows);
		} else {
			// Only reached through flatten(IRecordReader), which always passes one row at index 0.
			assert numRows == 1 && currentRows[0] == 0;
			int[] fromFields = srcFields[stackPosition];
			int[] toFields = dstFields[stackPosition];
			destination.copy(this.record, fromFields, 0, toFields);
		}
	}

	/**
	 * For the base store the reference target row is found by looking up the record's owner fields
	 * in the target index, since the record has no stored row to follow.
	 */
	@Override
	protected void flushReferenceRows(int stackPosition,
			IConcreteReference reference,
			int[] currentRows,
			int[] newRows,
			int numRows) {
		if (!isBaseStore[stackPosition]) {
			super.flushReferenceRows(stackPosition, reference, currentRows, newRows, numRows);
		} else {
			assert numRows == 1 && currentRows[0] == 0;
			// Each owner field is read with readInt, so the key holds the int values of those
			// fields.
			final int[] tuple = toIntTuple(this.record, reference.getReference().getMetadata().getOwnerFields());
			newRows[0] = reference.getTargetIndex().getRow(tuple);
		}
	}

	/**
	 * Creates a composite key from a record
	 * @param record The record to build the tuple from
	 * @param fields The fields to take into consideration for the tuple
	 * @return The sub tuple created from the given record
	 */
	public static int[] toIntTuple(IRecordReader record, int[] fields) {
		// The tuple keeps the order of fields, for example fields {3,1} give {record.readInt(3),
		// record.readInt(1)}.
		final int fieldCount = fields.length;
		int[] tuple = new int[fieldCount];

		for (int i = 0; i < fieldCount; i++) {
			final int field = fields[i];
			tuple[i] = record.readInt(field);
		}
		return tuple;
	}

	@Override
	public IRecordReader flatten(IRecordReader record) {
		// The record must be set before flattening, because transfer and flushReferenceRows read
		// it for base positions.
		setRecord(record);
		flatten(row, 1, writeBlock);
		return writeBlock.getRecord();
	}

}
