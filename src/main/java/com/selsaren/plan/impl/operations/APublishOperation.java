package com.selsaren.plan.impl.operations;

import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The abstract super type of processes to publish {@link IIncrementalTransactionContent} or a path used to create it.
 * 
 */
public abstract class APublishOperation extends ATransactionOperation {
	/** Size of the intermediate flattened records buffer */
	public static final int BLOCK_SIZE = 1024;

	/** The targeted view of the publication */
	protected final IContinuousCompositeSelection view;
	/** The identifier of the targeted selection in the view */
	protected final int selectionId;

	/** The used record format */
	protected final IByteRecordFormat format;

	/** A cache storing the creator for each published selection to avoid havng to compute them for each commit */
	protected final Map<ISelection, int[]> flatteningInstructions = new ConcurrentHashMap<>();

	/**
	 * Default constructor
	 * 
	 * @param name
	 *            the operation name
	 * @param baseStore
	 *            the initial {@link IMultiVersionStore} used to create the initial transaction content
	 * @param view
	 *            the published {@link IContinuousCompositeSelection}
	 * @param selectionId
	 *            the identifier of {@link ISelection} representing the projection published
	 * @param format
	 *            the format of the published records
	 */
	public APublishOperation(String name,
			IMultiVersionStore baseStore,
			IContinuousCompositeSelection view,
			int selectionId,
			IByteRecordFormat format) {
		super(name, baseStore);
		this.view = view;
		this.selectionId = selectionId;
		this.format = format;
	}

	/**
	 * Instructions are built against the most recent version of the target store.
	 */
	protected int[] createFlatteningInstructions(ISelection selection) {
		return createFlatteningInstructions(store.getMostRecentVersion(), selection);
	}

	/**
	 * Field expressions are collected in selection order; the instructions follow that same order.
	 */
	protected static int[] createFlatteningInstructions(IStoreVersion store, ISelection selection) {
		List<String> selectionFields = new ArrayList<>();
		for (ISelectionField field : selection.getFields()) {
			selectionFields.add(field.getExpression());
		}
		// Creates the flattening instructions for the selected fields
		return FlattenInstructionCreator.createInstructions(store.getMetadata(), selectionFields);
	}

	/**
	 * Transfers the records selected in the provided {@link IStorePartitionView} to the target buffer.
	 * 
	 * @param partition
	 *            the partition to retrieve the record from
	 * @param selection
	 *            the published selection
	 * @param format
	 *            the format of the records
	 * @param rows
	 *            the rows of the records
	 * @param buffer
	 *            the buffer receiving the records
	 * @param numRows
	 *            the number of records to transfer
	 */
	protected void transferRecords(IStorePartitionView partition,
			ISelection selection,
			IRecordFormat format,
			int[] rows,
			IWritableRecordBlock<?> buffer,
			int numRows) {
		// The cache is keyed by selection and filled without locking, so concurrent calls on one
		// operation may both build and store the instructions.
		int[] instructions = flatteningInstructions.get(selection);
		if (instructions == null) {
			instructions = createFlatteningInstructions(selection);
			this.flatteningInstructions.put(selection, instructions);
		}
		// A new flattener is built for each call because it is tied to the given partition and
		// format.
		RecordFlattener flattener = new RecordFlattener(partition, instructions, format);

		// Copies the requested rows to the buffer.
		flattener.flatten(rows, numRows, buffer);
	}
}
