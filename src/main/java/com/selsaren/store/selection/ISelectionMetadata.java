package com.selsaren.store.selection;

import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.impl.Records;

/**
 * Metadata for an {@link ISelection}
 *
 *
 */
public interface ISelectionMetadata {

	/**
	 * @see IContinuousSelection#getSelection()
	 * @return The {@link ISelection}
	 */
	public ISelection getSelection();

	/**
	 * @see IContinuousSelection#getRecordFormat()
	 * @return The {@link IByteRecordFormat} of the underlying {@link #getSelection() ISelection}.
	 */
	public IByteRecordFormat getRecordFormat();

	/**
	 * @see IContinuousSelection#getBaseStoreId()
	 * @return The store id matching with the {@link #getSelection() ISelection}
	 */
	public int getBaseStoreId();

	/**
	 * @see IContinuousSelection#getDictionaries()
	 * @return The dictionary of the {@link #getSelection() ISelection}.
	 */
	public Records.IDictionaryProvider getDictionaries();
}
