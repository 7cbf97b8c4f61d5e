/*
 * Adapts a multi-version index delegate into a multi-version secondary record index. Each version
 * or transaction wraps the delegate's own version or transaction and sends row lookups to the
 * enclosing class's abstract getRows methods, passing the delegate viewed as an IIndex. Subclasses
 * supply the lookup strategy, the dictionary and the concrete transaction type. Squash,
 * squashAllAfter and markAsDiscarded on a version go straight to the wrapped delegate version.
 * drop clears the inherited latest version and transaction references, then releases the
 * delegate's heads.
 */
package com.selsaren.store.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIndex;
import com.selsaren.index.IIndexTransaction;
import com.selsaren.index.IMultiVersionIndex;
import com.selsaren.index.impl.MultiVersionLazyDeleteLinkedIndex;
import com.selsaren.multiversion.impl.ADelegateMultiVersion;
import com.selsaren.multiversion.squash.ISquashableIndexVersion;
import com.selsaren.multiversion.squash.ISquashableSecondaryRecordIndexVersion;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.ISecondaryRecordIndex;
import com.selsaren.store.ISecondaryRecordIndexTransaction;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.Set;

public abstract class AMultiVersionSecondaryRecordIndex
	extends ADelegateMultiVersion<
			ISecondaryRecordIndex,
			ISecondaryRecordIndexTransaction,
			ISquashableSecondaryRecordIndexVersion,
			AMultiVersionSecondaryRecordIndex.SecondaryRecordIndexVersion,
			IIndexTransaction,
			ISquashableIndexVersion>
	implements IMultiVersionSecondaryRecordIndex {

	/**
	 * Field names given at construction, kept as the same list reference for subclasses.
	 */
	protected final List<String> fieldNames;

	public AMultiVersionSecondaryRecordIndex(IMultiVersionIndex delegateController, List<String> fieldNames) {
		super(delegateController);
		this.fieldNames = fieldNames;
	}

	@Override
	public MultiVersionLazyDeleteLinkedIndex getDelegate() {
		// The cast throws ClassCastException unless the delegate is a
		// MultiVersionLazyDeleteLinkedIndex.
		return (MultiVersionLazyDeleteLinkedIndex) delegate;
	}
// Row Retrieval
	protected abstract TIntArrayList getRows(IIndex index, IRecordReader record);
	/**
	 * Both overloads get either a delegate version or a delegate transaction seen as an IIndex.
	 * One implementation therefore serves both committed versions and open transactions.
	 */
	protected abstract TIntArrayList getRows(IIndex index, int[] point);

// Dictionaries

	protected abstract IWritableDictionary<?> getDictionary();
	@Override
	protected SecondaryRecordIndexVersion createVersion(ISquashableIndexVersion delegateVersion) {
		// A new wrapper is built for every delegate version passed in; this code keeps no cache.
		return new SecondaryRecordIndexVersion(delegateVersion);
	}

	@Override
	protected abstract ISecondaryRecordIndexTransaction createNewTransaction(IIndexTransaction delegateTransaction);

	@Override
	public void drop() {
		// The local references are cleared before the delegate heads are released.
		latest = null;
		transaction = null;
		getDelegate().releaseHeads();
	}

	/**
	 * Version wrapper whose reads and squash operations go to the delegate index version it holds.
	 */
	protected class SecondaryRecordIndexVersion extends ADelegateMultiVersion<ISecondaryRecordIndex, ISecondaryRecordIndexTransaction, ISquashableSecondaryRecordIndexVersion, SecondaryRecordIndexVersion, IIndexTransaction, ISquashableIndexVersion>.ADelegateVersion implements ISquashableSecondaryRecordIndexVersion {

		public SecondaryRecordIndexVersion(ISquashableIndexVersion delegateVersion) {
			super(delegateVersion);
		}

		@Override
		public TIntArrayList getRows(IRecordReader record) {
			return AMultiVersionSecondaryRecordIndex.this.getRows((IIndex) delegateVersion, record);
		}

		@Override
		public TIntArrayList getRows(int[] point) {
			return AMultiVersionSecondaryRecordIndex.this.getRows((IIndex) delegateVersion, point);
		}

		@Override
		public ISquashableIndexVersion getDelegateVersion() {
			return delegateVersion;
		}

		@Override
		public IWritableDictionary<?> getDictionary() {
			return AMultiVersionSecondaryRecordIndex.this.getDictionary();
		}

		@Override
		public void squash(ISquashableSecondaryRecordIndexVersion versionBefore, Set<ISquashableSecondaryRecordIndexVersion> forcefullyDiscardedVersions) {
			// A null previous version is passed down as null. The forcefully discarded set is not
			// forwarded; the delegate squash receives null for it.
			ISquashableIndexVersion delegateVersionBefore = versionBefore == null ? null : versionBefore.getDelegateVersion();
			delegateVersion.squash(delegateVersionBefore, null);
		}

		@Override
		public void squashAllAfter() {
			delegateVersion.squashAllAfter();
		}

		@Override
		public String toString() {
			// The label is built from the identity-based hash code, so two wrappers are told apart
			// by hash only.
			return "SRIV@" + hashCode();
		}

		@Override
		public void markAsDiscarded() {
			delegateVersion.markAsDiscarded();
		}
	}

	/**
	 * Transaction base that answers getRows through the delegate transaction; subclasses define
	 * how index and remove update it.
	 */
	protected abstract class ASecondaryRecordIndexTransaction
		extends PlainDelegateTransaction
		implements ISecondaryRecordIndexTransaction {

		public ASecondaryRecordIndexTransaction(IIndexTransaction delegateTransaction) {
			super(delegateTransaction);
		}

// Row Retrieval
		@Override
		public TIntArrayList getRows(IRecordReader record) {
			// Lookups run against the delegate transaction rather than a committed delegate
			// version.
			return AMultiVersionSecondaryRecordIndex.this.getRows((IIndex) delegateTransaction, record);
		}

		@Override
		public TIntArrayList getRows(int[] point) {
			return AMultiVersionSecondaryRecordIndex.this.getRows((IIndex) delegateTransaction, point);
		}

		@Override
		public abstract void index(IRecordReader record, int row);

		@Override
		public abstract void remove(IRecordReader record, int row);
	}
}
