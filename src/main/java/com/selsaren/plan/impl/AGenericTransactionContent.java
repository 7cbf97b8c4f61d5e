package com.selsaren.plan.impl;

import com.selsaren.plan.ITransactionContent;
import com.selsaren.store.record.IByteRecordFormat;

/**
 * Generic implementation of a transaction content.
 * <p>
 * Does not contain reference to the store.
 * 
 * 
 */
public abstract class AGenericTransactionContent implements ITransactionContent {

	/** Format of the records inserted in this content */
	protected final IByteRecordFormat format;
	/** Id of the selection for which this transaction content has been created */
	protected final int selectionId;
	/** List of flattening instructions for each distinct active (non-wildcard) field in a selection */
	protected final int[] flatteningInstructions;

	/**
	 * Constructor.
	 *
	 * @param format record format of added items in this transaction content
	 * @param selectionId selection id this transaction content has been triggered by
	 * @param flatteningInstructions list of operations to perform to transform the records read from a partition into records part of the selection
	 */
	public AGenericTransactionContent(IByteRecordFormat format, int selectionId, int[] flatteningInstructions) {
		// Flattening instructions map partition columns to selection columns and are kept as
		// given.
		super();
		this.format = format;
		this.selectionId = selectionId;
		this.flatteningInstructions = flatteningInstructions;
	}

	@Override
	public int getSelectionId() {
		// Same selection id as passed to the constructor, for every partition.
		return selectionId;
	}
}
