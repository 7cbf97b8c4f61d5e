/*
 * Decorates a composite selection listener by forwarding each notification, with the same
 * arguments, to a delegate fixed at construction. Whether it can be cleared and whether it is
 * shadow aware are computed once when it is built and then only read, so later changes in the
 * delegate's answers are not reflected.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.IDelegateCompositeSelectionListener;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;

/**
 * A {@link DelegateCompositeSelectionListener} pushes all its notifications to
 * the delegate.
 */
public class DelegateCompositeSelectionListener implements IDelegateCompositeSelectionListener {

	/** The delegate listener to aggregate */
	protected final ICompositeSelectionListener delegate;

	/** An immutable cache of whether the delegate could be cleared */
	protected final boolean isClearable;

	/** An immutable cache of whether the delegate is shadow aware */
	protected final boolean isShadowAware;

	/**
	 * Constructor.
	 *
	 * @param delegate the underlying listener to aggregate
	 */
	public DelegateCompositeSelectionListener(final ICompositeSelectionListener delegate) {
		this.delegate = delegate;
		// It is clearable only when the delegate implements the clearable interface and reports
		// true at this moment; any other delegate gives false.
		this.isClearable = this.delegate instanceof IClearableCompositeSelectionListener && ((IClearableCompositeSelectionListener) this.delegate).isClearable();
		// The same rule applies to shadow awareness: a delegate that does not implement the
		// shadow-aware interface counts as not shadow aware.
		this.isShadowAware = this.delegate instanceof IShadowAwareCompositeSelectionListener && ((IShadowAwareCompositeSelectionListener) this.delegate).isShadowAware();
	}

	/**
	 * Constructor with specific shadow awareness.
	 *
	 * @param delegate the underlying listener to aggregate
	 * @param isShadowAware whether this listener is shadow aware, overriding the delegate's one.
	 */
	public DelegateCompositeSelectionListener(final ICompositeSelectionListener delegate, boolean isShadowAware) {
		this.delegate = delegate;
		this.isClearable = this.delegate instanceof IClearableCompositeSelectionListener && ((IClearableCompositeSelectionListener) this.delegate).isClearable();
		// The caller's flag replaces the delegate's, so this listener can be marked shadow aware
		// or not whatever its delegate says; clearability is still taken from the delegate.
		this.isShadowAware = isShadowAware;
	}

	@Override
	public void transactionStarted(IDatastoreVersion datastoreVersion, final ITransactionInformation trxInfo) {
		this.delegate.transactionStarted(datastoreVersion, trxInfo);
	}

	@Override
	public void transactionCommitted(IDatastoreVersion datastoreVersion) {
		this.delegate.transactionCommitted(datastoreVersion);
	}

	@Override
	public void transactionRolledBack() {
		this.delegate.transactionRolledBack();
	}

	@Override
	public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
		this.delegate.recordsAdded(selectionId ,partitionId, records);
	}

	@Override
	public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
		this.delegate.recordsDeleted(selectionId, partitionId,records);
	}

	@Override
	public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {
		this.delegate.recordsUpdated(selectionId, partitionId, oldValues, newValues);
	}

	@Override
	public void partitionDropped(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
		this.delegate.partitionDropped(selectionId, partitionId, valuesByField, records);
	}

	@Override
	public ICompositeSelectionListener getDelegate() {
		return this.delegate;
	}

	@Override
	public void cleared(final int selectionId) {
		// The cached flag guards the cast: it can only be true when the delegate implements the
		// clearable interface, so for other delegates the call does nothing.
		if (isClearable()) {
			((IClearableCompositeSelectionListener)this.delegate).cleared(selectionId);
		}
	}

	@Override
	public boolean isShadowAware() {
		return this.isShadowAware;
	}

	@Override
	public boolean isClearable() {
		return this.isClearable;
	}

	@Override
	public String toString() {
		// Prints the concrete class name, the delegate and both cached flags.
		final StringBuilder b = new StringBuilder();
		b.append(this.getClass().getName());
		b.append(" [delegate=");
		b.append(this.delegate);
		b.append(", isClearable=");
		b.append(this.isClearable);
		b.append(", isShadowAware=");
		b.append(this.isShadowAware);
		b.append("]");
		return b.toString();
	}
}
