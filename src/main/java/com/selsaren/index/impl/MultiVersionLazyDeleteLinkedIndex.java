package com.selsaren.index.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.index.IIndex;
import com.selsaren.index.IIndexTransaction;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IIntegerArrayTransaction;
import com.selsaren.index.IIntegerArrayVersion;
import com.selsaren.index.IMultiVersionIndex;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.index.IWritableIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ADelegateMultiVersion;
import com.selsaren.multiversion.squash.ISquashableIndexVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Set;

/**
 * An implementation of {@link IMultiVersionIndex} where the rows sharing a key are chained in a linked list:
 *
 * - Records are indexed one row at a time, in any order.
 * - Removing a row only flags it as deleted; deleted rows are unlinked when the transaction is committed.
 *
 * Given two arrays $rows and $keys :
 *
 * - $rows[row] = the previous row holding the same key.
 * - $keys[key] = last row that uses key (the empty value if the key is unknown).
 *
 * A value is represented on 32 bits: the first bit (leftmost) is used as a boolean to indicate if the row should be
 * considered deleted or not (filtered out by getValues or getValuesSorted). The remaining 31 bits are used to store the integer row.
 *
 * The first row of a linked list points to itself.
 */
public class MultiVersionLazyDeleteLinkedIndex extends
		ADelegateMultiVersion<IIndex, MultiVersionLazyDeleteLinkedIndex.LazyDeleteLinkedIndexTransaction, ISquashableIndexVersion, MultiVersionLazyDeleteLinkedIndex.LazyDeleteLinkedIndexVersion, IIntegerArrayTransaction, ISquashableIntegerArrayVersion>
		implements IMultiVersionIndex, IDiscardableChunkComponent {

	/**
	 * An array that will be used to store for each key the last row having that key.
	 */
	protected MultiVersionIntegerArray keyMapping;

	/**
	 * Leftmost bit, indicate if the value has been logically deleted.
	 */
	protected static final int DELETED_MASK = 0x80000000;
	/**
	 * Remaining 31 bits hold actual integer values.
	 */
	protected static final int VALUE_MASK = ~DELETED_MASK;

	/**
	 * @param isTransient
	 *            Indicates whether the underlying arrays are transient.
	 */
	public MultiVersionLazyDeleteLinkedIndex(boolean isTransient) {
		this(Chunks.DEFAULT_CHUNK_SIZE, isTransient);
	}

	/**
	 * @param chunkSize
	 *            Size of the chunks of the underlying array.
	 * @param isTransient
	 *            Indicates whether the underlying arrays are transient.
	 */
	public MultiVersionLazyDeleteLinkedIndex(int chunkSize, boolean isTransient) {
		// The key mapping shares the chunk size's transience but not its chunk size, since
		// createKeyMapping only reads isTransient from the delegate.
		this(new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, isTransient)));
		getOrCreateKeyMappings();
	}

	public MultiVersionLazyDeleteLinkedIndex(MultiVersionIntegerArray delegate) {
		super(delegate);
		// The call is idempotent: when the two-argument constructor chains here, the second call
		// finds keyMapping already set and returns it.
		getOrCreateKeyMappings();
	}

	/**
	 * Responsible for instantiating the keyMapping array.
	 */
	protected MultiVersionIntegerArray getOrCreateKeyMappings() {
		// Lazily created because createVersion and createNewTransaction can be reached from the
		// super constructor, before this class's field initialisers have run.
		if (keyMapping == null) {
			keyMapping = createKeyMapping();
		}
		return keyMapping;
	}

	/**
	 * Generate the keyMapping array once, with the same transience as the delegate.
	 */
	protected MultiVersionIntegerArray createKeyMapping() {
		return new MultiVersionIntegerArray(((IMultiVersionIntegerArray) delegate).isTransient());
	}

	@Override
	protected LazyDeleteLinkedIndexVersion createVersion(ISquashableIntegerArrayVersion delegateVersion) {
		// Each version pairs the delegate's version with the key mapping's most recent version, so
		// both arrays must be committed together for the pair to match.
		return new LazyDeleteLinkedIndexVersion(delegateVersion, getOrCreateKeyMappings().getMostRecentVersion());
	}

	@Override
	protected LazyDeleteLinkedIndexTransaction createNewTransaction(IIntegerArrayTransaction delegateTransaction) {
		return new LazyDeleteLinkedIndexTransaction(delegateTransaction,	getOrCreateKeyMappings().getOrCreateTransaction());
	}

	/**
	 * Whether a stored value is not flagged as deleted.
	 */
	protected final static boolean isValid(int row) {
		// A value with the deleted bit set is negative as an int, so the sign alone tells valid
		// from deleted; e.g. markDeleted(5) is 0x80000005, which is below zero.
		return row >= 0;
	}

	/**
	 * Clear the deleted flag to obtain the row stored in the value.
	 */
	final protected static int unmask(int value) {
		return value & MultiVersionLazyDeleteLinkedIndex.VALUE_MASK;
	}

	/**
	 * Flag the value as deleted by turning the first bit to 1.
	 */
	final protected static int markDeleted(int value) {
		return value | MultiVersionLazyDeleteLinkedIndex.DELETED_MASK;
	}

	/**
	 * Replace the lowest bits of value with those of masked without changing the first bit.
	 */
	final protected static int changeMasked(int value, int masked) {
		// Addition stands in for OR only because masked must fit in 31 bits; e.g.
		// changeMasked(0x80000007, 3) gives 0x80000003, keeping the flag on.
		return (value & MultiVersionLazyDeleteLinkedIndex.DELETED_MASK) + masked;
	}

	/**
	 * Retrieve the non-deleted rows associated to this key in increasing order, or null if there are none.
	 */
	protected TIntArrayList getValuesSorted(IIntegerArray array, IIntegerArray mappings, int key) {
		final TIntArrayList result = new TIntArrayList();
		final int lastRow = mappings.getValue(key);
		// A key never indexed, or whose rows were all unlinked by relink, reads as the empty value
		// and yields null rather than an empty list.
		if (lastRow == mappings.getEmptyValue()) {
			return null;
		}
		int row = lastRow;
		while (true) {
			// Deleted rows are still walked, since their lower 31 bits keep the link to the
			// previous row until relink removes them.
			int value = array.getValue(row);
			if (MultiVersionLazyDeleteLinkedIndex.isValid(value)) {
				result.add(row);
			}
			int previousRow = MultiVersionLazyDeleteLinkedIndex.unmask(value);
			if (previousRow == row) {
				// We are done, this is the beginning of this linked list
				break;
			}
			// Lists are kept in strictly decreasing row order from the head, which is what makes
			// the reversed result increasing, e.g. walk 9, 4, 2 becomes 2, 4, 9.
			assert previousRow < row: "Rows should be decreasing";
			row = previousRow;
		}
		// The list was walked from the last row backwards
		result.reverse();
		// A key whose rows are all flagged deleted but not yet relinked also returns null.
		return result.size() == 0 ? null : result;
	}

	/**
	 * Retrieve the non-deleted rows associated to this key, or null if there are none.
	 */
	protected TIntSet getValues(IIntegerArray array, IIntegerArray mappings, int key) {
		final TIntSet result = new TIntHashSet();
		final int lastRow = mappings.getValue(key);
		if (lastRow == mappings.getEmptyValue()) {
			return null;
		}
		int row = lastRow;
		while (true) {
			int value = array.getValue(row);
			if (MultiVersionLazyDeleteLinkedIndex.isValid(value)) {
				result.add(row);
			}
			int previousRow = MultiVersionLazyDeleteLinkedIndex.unmask(value);
			if (previousRow == row) {
				// We are done, this is the beginning of this linked list
				break;
			}
			row = previousRow;
		}
		return result.size() == 0 ? null : result;
	}

	@Override
	public ISquashableIndexVersion commit(IEpoch epoch) {
		if (transaction != null) {
			// Deleted rows must be relinked into the transaction before the key mapping and the
			// delegate are committed, otherwise the committed version would still carry them.
			transaction.prepareCommit(epoch);
		}
		// The key mapping is committed before the delegate so that the version built by
		// super.commit picks up the key mapping's new most recent version.
		getOrCreateKeyMappings().commit(epoch);

		return super.commit(epoch);
	}

	@Override
	public void rollback() {
		getOrCreateKeyMappings().rollback();
		super.rollback();
	}

	@Override
	public MultiVersionIntegerArray getDelegate() {
		return (MultiVersionIntegerArray) delegate;
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		return getDelegate().discardChunk(chunkId);
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		return getDelegate().isChunkDiscarded(chunkId);
	}

	public void releaseHeads() {
		// Clearing latest first stops later reads from reaching a version whose arrays are being
		// dropped.
		latest = null;
		getDelegate().drop();
		keyMapping.drop();
	}

	/**
	 * @return a fence to "freeze" the state of the index during a search
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * Release the fence obtained through {@link #acquireFence()}
	 */
	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	/**
	 * Delegate + fast access through keys index
	 */
	protected class LazyDeleteLinkedIndexVersion extends
			ADelegateMultiVersion<IIndex, IIndexTransaction, ISquashableIndexVersion, LazyDeleteLinkedIndexVersion, IIntegerArrayTransaction, ISquashableIntegerArrayVersion>.ADelegateVersion
			implements ISquashableIndexVersion {

		/**
		 * An array that will be used to store for each key the last row having that key.
		 * This array is used by the "getValues" method to avoid a full iteration of the index.
		 */
		final protected ISquashableIntegerArrayVersion keyMappingVersion;
		protected volatile boolean isDiscarded = false;

		public LazyDeleteLinkedIndexVersion(ISquashableIntegerArrayVersion delegateVersion, final ISquashableIntegerArrayVersion keyMappingVersion) {
			super(delegateVersion);
			this.keyMappingVersion = keyMappingVersion;
		}

		/**
		 * Retrieve all the rows associated to this key, in increasing order.
		 */
		@Override
		public TIntArrayList getValuesSorted(int key) {
			final Object f = acquireFence();
			try {
				TIntArrayList result = MultiVersionLazyDeleteLinkedIndex.this.getValuesSorted((IIntegerArray) delegateVersion, keyMappingVersion, key);
				// To ensure the returned val is indeed consistent, we must NOT have been discarded during the entire execution of the method
				assertNotDiscarded();
				return result;
			} finally {
				releaseFence(f);
			}

		}

		/**
		 * Retrieve all the rows associated to this key.
		 */
		@Override
		public TIntSet getValues(int key) {
			final Object f = acquireFence();
			try {
				TIntSet result = MultiVersionLazyDeleteLinkedIndex.this.getValues((IIntegerArray) delegateVersion, keyMappingVersion, key);
				// To ensure the returned val is indeed consistent, we must NOT have been discarded during the entire execution of the method
				assertNotDiscarded();
				return result;
			} finally {
				releaseFence(f);
			}
		}

		@Override
		public void squash(ISquashableIndexVersion versionBefore, Set<ISquashableIndexVersion> forcefullyDiscardedVersions) {
			final ISquashableIntegerArrayVersion vDelegateBefore = versionBefore == null ? null : versionBefore.getDelegate();
			((ISquashableIntegerArrayVersion) delegateVersion).squash(vDelegateBefore, null);
			final ISquashableIntegerArrayVersion vKeyMappingBefore = versionBefore == null ? null : versionBefore.getKeyMapping();
			keyMappingVersion.squash(vKeyMappingBefore, null);
		}

		@Override
		public void squashAllAfter() {
			((ISquashableIntegerArrayVersion) delegateVersion).squashAllAfter();
			keyMappingVersion.squashAllAfter();
			MultiVersionLazyDeleteLinkedIndex.this.latest = null;
		}

		@Override
		public ISquashableIntegerArrayVersion getDelegate() {
			return (ISquashableIntegerArrayVersion) delegateVersion;
		}

		@Override
		public ISquashableIntegerArrayVersion getKeyMapping() {
			return keyMappingVersion;
		}

		@Override
		public void markAsDiscarded() {
			this.isDiscarded = true;
		}

		protected void assertNotDiscarded() {
			if (isDiscarded) {
				throw new DiscardedEpochException("This version has been garbage collected " + getEpoch());
			}
		}
	}

	/**
	 * Unlinks the deleted rows of the linked list ending at lastRow.
	 *
	 * @return the highest valid row of the list, or {@link Integer#MAX_VALUE} if there is none
	 */
	protected static int relink(IWritableIntegerArray array, final int lastRow) {
		// Integer.MAX_VALUE also serves as the empty value tested in index, so a list with no
		// valid row leaves the key unknown.
		int highestValidRow = Integer.MAX_VALUE;
		int previousValidRow = -1;
		int row = lastRow;
		int countInvalidRows = 0;
		while (true) {
			int value = array.getValue(row);
			if (MultiVersionLazyDeleteLinkedIndex.isValid(value)) {
				if (highestValidRow == Integer.MAX_VALUE) {
					highestValidRow = row;
				} else {
					assert previousValidRow != -1;
					if (countInvalidRows > 0) {
						// Only rewritten when deleted rows sit in between, so unbroken runs of
						// valid rows cost no writes; e.g. 9 -> 7(deleted) -> 4 sets row 9 to point
						// at 4.
						array.set(previousValidRow, row);
					}
				}
				previousValidRow = row;
				countInvalidRows = 0;
			} else {
				countInvalidRows += 1;
			}
			int nextRow = MultiVersionLazyDeleteLinkedIndex.unmask(value);
			if (nextRow == row) {
				// If the head itself is deleted, the lowest valid row seen becomes the new head by
				// pointing at itself; when no valid row exists nothing is written.
				if (!MultiVersionLazyDeleteLinkedIndex.isValid(value) && previousValidRow >= 0) {
					array.set(previousValidRow, previousValidRow);
				}
				break;
			}
			row = nextRow;
		}
		return highestValidRow;
	}

	/**
	 * Transaction on the index, adding the methods {@link #getValues(int)} and {@link #getValuesSorted(int)}.
	 */
	protected class LazyDeleteLinkedIndexTransaction extends
			ADelegateMultiVersion<IIndex, IIndexTransaction, ISquashableIndexVersion, LazyDeleteLinkedIndexVersion, IIntegerArrayTransaction, IIntegerArrayVersion>.PlainDelegateTransaction
			implements IIndexTransaction {
		/**
		 * An array that will be used to store for each key the last row having that key.
		 * This array is used by the "getValues" method to avoid a full iteration of the index.
		 */
		final protected IntegerArrayTransaction keyMappingTransaction;
		/**
		 * Keys with removals since the last commit; only these lists are walked by relink at
		 * prepareCommit.
		 */
		final protected TIntSet affectedKeys = new TIntHashSet();

		public LazyDeleteLinkedIndexTransaction(IIntegerArrayTransaction delegateTransaction, IntegerArrayTransaction keyMappingTransaction) {
			super(delegateTransaction);
			this.keyMappingTransaction = keyMappingTransaction;
		}

		@Override
		public void index(int key, int row) {
			int lastRow = keyMappingTransaction.getValue(key);
			// A key without any row: the row becomes both the last row and the head of a new list.
			if (lastRow == Integer.MAX_VALUE) {
				keyMappingTransaction.set(key, row);
				delegateTransaction.set(row, row);
			} else {
				// Rows not above the current last row must be inserted in place to keep the list
				// strictly decreasing; rows above it simply become the new last row.
				if (row <= lastRow) {
					// Walk back the linked list to find where the row belongs
					int currentRow = lastRow;
					while (true) {
						int prevValue = this.delegateTransaction.getValue(currentRow);
						int prevRow = MultiVersionLazyDeleteLinkedIndex.unmask(prevValue);
						if (prevRow == currentRow || prevRow < row) {
							// place it between the two
							if (prevRow == currentRow) {
								// Indexing a row that is already the head clears its deleted flag,
								// so removing then re-indexing in one transaction restores it.
								if (row == currentRow) {
									// Re-defines the pair, clearing its deleted flag
									delegateTransaction.set(row, row);
								} else {
									assert (row < currentRow);
									// Insert at the end
									delegateTransaction.set(currentRow, MultiVersionLazyDeleteLinkedIndex.changeMasked(prevValue, row));
									delegateTransaction.set(row, row);
								}
							} else {
								if (row == currentRow) {
									assert (!MultiVersionLazyDeleteLinkedIndex.isValid(prevValue));
									assert (prevRow <= currentRow);
									// The row was deleted: restore it
									delegateTransaction.set(currentRow, prevRow);
								} else {
									assert (row < currentRow);
									// Insert in between
									delegateTransaction.set(currentRow, MultiVersionLazyDeleteLinkedIndex.changeMasked(prevValue, row));
									assert (prevRow < row);
									delegateTransaction.set(row, prevRow);
								}
							}
							break;
						}
						currentRow = prevRow;
					}
				} else {
					keyMappingTransaction.set(key, row);
					delegateTransaction.set(row, lastRow);
				}
			}
		}

		/**
		 * Unlinks the deleted rows of the keys affected by removals.
		 */
		protected void relink() {
			final LazyDeleteLinkedIndexTransaction vThis = this;
			this.affectedKeys.forEach(new TIntProcedure() {
				@Override
				public boolean execute(int key) {
					final Object fence = acquireFence();
					try {
						// The fence is held per key so readers never see a list half relinked.
						final int lastValue = MultiVersionLazyDeleteLinkedIndex.relink((IWritableIntegerArray) vThis.delegateTransaction, vThis.keyMappingTransaction.getValue(key));
						vThis.keyMappingTransaction.set(key, lastValue);
					} finally {
						releaseFence(fence);
					}
					return true;
				}
			});
		}

		@Override
		public void remove(int key, int row) {
			// The row is only flagged; the key is recorded so its list is unlinked at
			// prepareCommit.
			remove(row);
			affectedKeys.add(key);
		}

		/**
		 * Logical delete by changing the leftmost bit.
		 * Caution: slows down getValues and getValuesSorted.
		 */
		protected void remove(int row) {
			final int old = delegateTransaction.getValue(row);
			delegateTransaction.set(row, MultiVersionLazyDeleteLinkedIndex.markDeleted(old));
		}

		@Override
		public TIntArrayList getValuesSorted(int key) {
			final Object f = acquireFence();
			try {
				return MultiVersionLazyDeleteLinkedIndex.this.getValuesSorted(delegateTransaction, keyMappingTransaction, key);
			} finally {
				releaseFence(f);
			}
		}

		@Override
		public TIntSet getValues(int key) {
			final Object f = acquireFence();
			try {
				return MultiVersionLazyDeleteLinkedIndex.this.getValues(delegateTransaction, keyMappingTransaction, key);
			} finally {
				releaseFence(f);
			}
		}

		@Override
		public void commit(IEpoch epoch) {
			keyMappingTransaction.commit(epoch);
			super.commit(epoch);
		}

		@Override
		public void rollback() {
			keyMappingTransaction.rollback();
			super.rollback();
		}

		@Override
		public void prepareCommit(final IEpoch epoch) {
			keyMappingTransaction.prepareCommit(epoch);
			super.prepareCommit(epoch);
			// Relink runs after both underlying transactions are prepared, writing into the
			// delegate transaction before the commit is applied.
			relink();
		}
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.merge(getDelegate().destroy(), this.keyMapping.destroy());
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return ((IMemoryStatisticBuilder) new MemoryStatisticBuilder()
				.withChildren(((MultiVersionIntegerArray)this.delegate).getMemoryStatistic(), this.keyMapping.getMemoryStatistic()))
				.withCreatorClass(this.getClass())
				.build();
	}
}
