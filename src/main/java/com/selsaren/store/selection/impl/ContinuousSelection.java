/*
 * Exposes one selection of a composite continuous selection through the single-selection interface
 * by forwarding each call to the composite with a fixed selection id. Metadata and listener
 * registration are scoped to that id, while readiness, listener removal and stopping act on the
 * whole composite.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionListener;

/**
 * A continuous selection from a {@link IContinuousCompositeSelection composite selection}.
 *
 * 
 */
public class ContinuousSelection implements IContinuousSelection {
	
	/** The underlying composite selection */
	protected final IContinuousCompositeSelection underlying;
	/** The id of the selection considered */
	protected final int selectionId;
	
	/**
	 * Constructor.
	 * 
	 * @param underlying the underlying composite selection
	 */
	public ContinuousSelection(IContinuousCompositeSelection underlying) {
		// The public constructor accepts only a composite holding exactly one selection, whose id
		// is then 0; a count of 0 or of 2 both throw.
		if (underlying.getSelectionCount() != 1) {
			throw new IllegalArgumentException("A continuous selection cannot be created over a composite selection with more than one selection."
					+ "  Was " + underlying.getSelectionCount() + ".");
		}
		this.underlying = underlying;
		this.selectionId = 0;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param underlying the underlying composite selection
	 * @param selectionId the id of the selection
	 */
	protected ContinuousSelection(IContinuousCompositeSelection underlying, int selectionId) {
		// There is no range check here: the id goes as given to every composite call, so it must
		// be the id of one of the composite's selections.
		this.underlying = underlying;
		this.selectionId = selectionId;
	}
	
	@Override
	public ISelection getSelection() {
		return underlying.getSelection(selectionId);
	}
	
	@Override
	public IByteRecordFormat getRecordFormat() {
		return underlying.getRecordFormat(selectionId);
	}
	
	@Override
	public int getBaseStoreId() {
		return underlying.getBaseStoreId(selectionId);
	}
	
	@Override
	public void isReadyForListen() {
		underlying.isReadyForListen();
	}
	
	@Override
	public void addListener(ISelectionListener listener) throws NullPointerException {
		underlying.addListener(listener, selectionId);
	}
	
	@Override
	public void addListener(ISelectionListener listener, ICondition condition) throws NullPointerException {
		// A condition given without a branch listens on the master branch.
		addListener(listener, condition, IEpoch.MASTER_BRANCH_NAME);
	}
	
	@Override
	public void addListener(ISelectionListener listener, ICondition condition, String branch) throws NullPointerException {
		underlying.addListener(listener, selectionId, condition, branch);
	}
	
	@Override
	public void removeListener(ISelectionListener listener) throws NullPointerException {
		// No selection id is passed; the composite identifies the registration by the listener
		// alone.
		underlying.removeListener(listener);
	}
	
	@Override
	public Records.IDictionaryProvider getDictionaries() {
		return underlying.getDictionaries(selectionId);
	}
	
	@Override
	public void stop() {
		// This stops the whole composite, so any other view sharing that composite stops as well.
		underlying.stop();
	}
	
	@Override
	public String toString() {
		return "ContinuousSelection [underlying=" + underlying + ", selectionId=" + selectionId + "]";
	}
}
