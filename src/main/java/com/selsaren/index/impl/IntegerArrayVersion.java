package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.IIntegerArrayTransition;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.procedure.TIntLongProcedure;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Set;

/**
 * Version implementation of {@link IMultiVersionIntegerArray}. <br/>
 * Each version stores only its delta compared to a previous version.
 *
 *
 */
public class IntegerArrayVersion extends ATransactionalVersion<IntegerArrayVersion, AIntegerArray, IntegerArrayTransaction> implements ISquashableIntegerArrayVersion {

	/** This version logical delimited size. */
	protected final int size;

	/** Largest size of this version and of all previous versions */
	protected int largestSize;

	/**
	 * Creates a new version containing a base reference, empty deltas, the given epoch
	 * id, and a possibly overridden size.
	 *
	 * @param epoch the version's epoch
	 * @param base given base
	 * @param size given size
	 */
	public IntegerArrayVersion(IEpoch epoch, AIntegerArray base, int size) {
		super(epoch, base);
		this.size = size;
	}

	/**
	 * Create a new delta based on a previous delta with its keys modified according to a mapping of keys to apply
	 * on the delta. The key is the index of the array, the key is the position of the entry inside the delta.
	 * @param oldDelta the old delta
	 * @param keyMapping the mapping of indexes to apply on the delta
	 * @return a new delta with mapped keys
	 */
	protected static TIntLongMap mapDelta(final TIntLongMap oldDelta, final TIntIntMap keyMapping) {
		if (null == oldDelta) {
			return null;
		}
		final TIntLongMap newDelta = createdEmptyDelta(oldDelta.size());
		oldDelta.forEachEntry(new TIntLongProcedure() {
			@Override
			public boolean execute(int index, long transition) {
				// A key without a mapping is a removed index and is dropped. Otherwise it would be
				// stored under the map's no-entry value.
				if (keyMapping.containsKey(index)) {
					newDelta.put(keyMapping.get(index), transition);
				}
				return true;
			}
		});
		return newDelta;
	}

	/**
	 * Creates an empty delta map.
	 * @param initSize the initial size
	 * @return an empty delta map with appropriate load factor and no key/value used as "no entry value"
	 */
	protected static TIntLongMap createdEmptyDelta(int initSize) {
		// Integer.MAX_VALUE and Long.MAX_VALUE are the no-entry key and value. Readers compare
		// against Long.MAX_VALUE, so neither may be stored as a real entry.
		return new TIntLongHashMap(
				initSize,
				0.5f,
				Integer.MAX_VALUE, Long.MAX_VALUE // improve storage vs insertion /lookup speed trade off for integers
		);
	}

	/**
	 * Creates new versions based on the given oldest version and its next versions, replacing the base (and indexes) via the given mapping.
	 * This may remove values if needed.
	 *
	 * @param oldestVersion the oldest version to map
	 * @param base the new base
	 * @param indexesMapping the mapping from the old array indexes to the new array indexes
	 *
	 * @return the new oldest version
	 */
	public static IntegerArrayVersion createNewVersionsByChangingBase(IntegerArrayVersion oldestVersion, final AIntegerArray base, final TIntIntMap indexesMapping) {

		IntegerArrayVersion newOldestVersion = null;

		int largestSize = 0;

		IntegerArrayVersion newVersion = null;

		// create the new versions and map their deltas
		IntegerArrayVersion prevVersion = null;
		IntegerArrayVersion prevNewVersion = null;
		// The walk follows transitions from oldest to head. A null transition ends it.
		for (IntegerArrayVersion version = oldestVersion; version != null; version = version.getTransition() == null ? null : version.getTransition().getVersion()) {
			// clean size
			int highestMappedIndex = getHighestMappedKey(version.size(), indexesMapping);
			// The new size is one past the new index of the highest surviving old index. For
			// example, if old sizes 0..9 keep 7 as highest mapped, and 7 maps to 3, the new size
			// is 4. With no surviving index the size is 0.
			int newSize = highestMappedIndex == -1 ? 0 : 1 + indexesMapping.get(highestMappedIndex);
			int newLargestSize = Math.max(newSize, largestSize);

			newVersion = new IntegerArrayVersion(
					version.epoch,
					base,
					newSize);

			newVersion.largestSize = newLargestSize;
			largestSize = newLargestSize;

			// A version's transition can only be linked once its successor exists, so each
			// iteration completes the previous new version's link.
			if (prevNewVersion != null) {
				// The delta is only remapped when the size of the version changed
				TIntLongMap newPrevVersionDelta = prevNewVersion.size() == prevVersion.size()
				        ? prevVersion.getTransition().getDelta()
				        : mapDelta(prevVersion.getTransition().getDelta(), indexesMapping);
				// The head keeps no transition, so the new chain ends like the old one.
				prevNewVersion.setTransition(new IntegerArrayTransition(newVersion, newPrevVersionDelta));
			} else {
				assert version == oldestVersion : "Expected oldest version (" + oldestVersion + "), was " + version;
				assert newOldestVersion == null : "Expected null, was " + newOldestVersion;
				// capture the oldest version to return it
				newOldestVersion = newVersion;
			}

			prevVersion = version;
			prevNewVersion = newVersion;
		}
		return newOldestVersion;
	}

	/**
	 * Returns the highest key that has a matching mapping.
	 * @param size the upper limit
	 * @param mapping the mapping
	 * @return the highest key, or -1 if no keys in that range are mapped.
	 */
	protected static int getHighestMappedKey(int size, TIntIntMap mapping) {
		// Scans downward from size - 1. Returns -1 when size is 0 or no key below size is mapped.
		for (int key = size - 1; key >= 0; key--) {
			if (mapping.containsKey(key)) {
				return key;
			}
		}
		return -1;
	}

	@Override
	public int getValue(final int index) {
		ActiveCollector.needsFencing(true);

		// Any index at or past this version's size reads as empty, whatever the base holds there.
		if (index >= this.size) {
			return this.base.getEmptyValue();
		}

		// If there is no next version, base = head, return the base value
		if (getTransition() == null) {
			int value = this.base.getValue(index);
			// Missed a new version: fetch the value from the appropriate version, this is less costly than building a complex synchronisation algorithm using locks
			if (getTransition() == null) {
				return value;
			}
		}

		return getVersionedValue(index);
	}

	@Override
	public void transferValues(int[] indexes, int[] values, int numIndexes) {
		ActiveCollector.needsFencing(true);

		// If there is no next version, return the base value
		if (getTransition() == null) {
			this.base.transferValuesInLimits(indexes, values, numIndexes, this.size);
			// Missed a new version: fetch the value from the next version, this is less costly than building a complex synchronisation algorithm using locks
			if (getTransition() == null) {
				return;
			}
		}

		// On top of current version, manage more complex logic for older versions
		transferVersionedValues(indexes, values, numIndexes);
	}

	protected void transferVersionedValues(int[] indexes, int[] values, int numIndexes) {
		final BitSet remaining = new BitSet(numIndexes);
		// At the start, all indexes are unknown.
		remaining.set(0, numIndexes);
		// Indexes out of this version's size cause the empty value to be set directly.
		final int emptyValue = ((AIntegerArray) this.base).emptyValue;
		// Avoid as many field accesses possible, as the underlying implementations
		// of getValue all access it.
		final int visibleSize = this.size;
		// Indexes at or past this version's size are never looked up in deltas; they take the
		// empty value directly.
		for (int i = 0; i < numIndexes; i++) {
			if (indexes[i] >= visibleSize) {
				// This index is out of range for this version: set it and clear remaining, we have finished.
				remaining.set(i, false);
				values[i] = emptyValue;
			}
		}
		int firstBit = 0;
		IIntegerArrayTransition t;
		for (ISquashableIntegerArrayVersion v = this; true; v = (ISquashableIntegerArrayVersion) t.getVersion()) {
			ISquashableIntegerArrayVersion currentversion = v;
			t = v.getTransition();
			if (t == null) { // we reach the head of the dataframe
				boolean endedOnLatest = true;
				// Re-read the transition after each base read: if a newer version appeared
				// meanwhile, the base may already hold its writes, so stop and resolve the
				// remaining indexes through the deltas instead.
				for (int i = firstBit = remaining.nextSetBit(firstBit) ; i >= 0; i = remaining.nextSetBit(i + 1)) {
					// We missed a next version while iterating
					// Stop here and set directly from the base instead of trying to determine the partially missed versions
					final int value = this.base.getValue(indexes[i]);
					// A non-null transition here means the base value just read may be from a
					// newer version, so it is discarded and the delta walk resumes from this
					// transition.
					if ((t = currentversion.getTransition()) != null) { // This instruction will create a 'read barrier' to ensure other version are not read before this transition are (and any of the underlying memory operation)
						endedOnLatest = false;
						break;
					} else {
						values[i] = value;
						// This index is known: unset it.
						remaining.set(i, false);
					}
				}
				if (endedOnLatest) {
					return;
				}
			}
			final TIntLongMap vDelta = t.getDelta();

			// Choose the cheaper side: probe the delta once per remaining index, or scan the delta
			// once. For example, 3 remaining indexes against a 1000-entry delta gives 3 lookups.
			if (remaining.cardinality() <= vDelta.size()) {
				// If there are fewer indexes to look for than there are entries in this version, iterate over the indexes.
				for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
					final long transition = vDelta.get(indexes[i]);
					if (transition != Long.MAX_VALUE) {
						values[i] = Bits.unpack1(transition);
						// This index is known: unset it.
						remaining.set(i, false);
					}
				}
			} else {
				final int fb = firstBit;
				// Otherwise, iterate over the map.
				vDelta.forEachEntry(new TIntLongProcedure() {

					@Override
					public boolean execute(int index, long transition) {
						// The binary search assumes indexes is sorted in ascending order from fb
						// onward. Unsorted input would miss matches here.
						final int i = Arrays.binarySearch(indexes, fb, numIndexes, index);
						if (i >= 0 && remaining.get(i)) {
							values[i] = Bits.unpack1(transition);
							remaining.set(i, false);
						}
						return true;
					}
				});
			}
			if (remaining.isEmpty()) {
				// As soon as we know all indexes, we can break out of the search loop.
				return;
			}
		}
	}

	/**
	 * Returns the value at the given row in the latest version, including the deltas.
	 * @param index the row
	 * @return the value
	 */
	protected int getVersionedValue(int index) {
		// Else return the appropriate version from the delta
		// We walk over the delta chain until we find the most up to date value

		// Write is done bottom-up, latest version to base
		// Read is done top-down
		//                    < Read                    < Eventual transition
		// |   Latest   |  >  |  Latest - 1 |   Base   |
		// |  version   |     |  version    |  version |
		// | Delta: x=1 |  >  | Delta: y=1  |          |  < Write
		//                  ^                ^ Version
		//                  | Read
		ISquashableIntegerArrayVersion v = this;
		for (IIntegerArrayTransition t; true; v = (ISquashableIntegerArrayVersion) t.getVersion()) {
			t = v.getTransition();
			if (t == null) { // we reach the head of the dataframe
				final int value = this.base.getValue(index);
				// Same double check as in getValue: the base value counts only if no transition
				// was published while it was read. Otherwise the loop looks this index up in the
				// new delta.
				if ((t = v.getTransition()) == null) {
					// If there still no transition, we can safely return the base's value.
					return value;
				}
			}
			// Long.MAX_VALUE is the map's no-entry value, so it means this version did not change
			// the index. The walk then moves to the next version.
			final long transition = t.getDelta().get(index);
			if (transition != Long.MAX_VALUE) {
				return Bits.unpack1(transition);
			}
		}
	}

	/**
	 * Creates a new {@link TIntLongMap} containing the object data resulting of all changes from <code>versionBefore</code> to <code>versionAfter</code> included,
	 * without using the array.
	 *
	 * @param versionBefore
	 *            the oldest version
	 * @param versionAfter
	 *            the version to get changes up to (included)
	 * @return a {@link TIntLongMap} containing the data resulting of a merge of all the deltas
	 */
	protected static TIntLongMap mergeDeltas(IntegerArrayVersion versionBefore, IntegerArrayVersion versionAfter) {
		TIntLongMap mergedDelta = null;
		IntegerArrayTransition t;
		// Entries at or past the largest size seen up to versionBefore are dropped from the merge.
		int sizeVersionBefore = versionBefore.largestSize;

		for (IntegerArrayVersion current = versionBefore; current != versionAfter; current = t.getVersion()) {
			// Merge the deltas
			t = current.getTransition();
			assert t != null : versionBefore + " " + versionAfter;
			mergedDelta = mergeDeltas(mergedDelta, t.getDelta(), sizeVersionBefore);
		}
		return mergedDelta;
	}

	/**
	 * NOTE : The oldest version is safe from interleaving read/write of next versions, since the versions pointed by {@link ISquashableIntegerArrayVersion#getTransition()} are stable forever. <br/>
	 * The order used for {@link ISquashableIntegerArrayVersion#getTransition()} objects is: Read is done top-down, Write is done bottom-up.
	 *
	 * @see ISquashableIntegerArrayVersion#squash(ISquashableIntegerArrayVersion, Set)
	 */
	@Override
	public void squash(ISquashableIntegerArrayVersion before, Set<ISquashableIntegerArrayVersion> forcefullyDiscardedVersions) {
		final IntegerArrayVersion versionBefore = (IntegerArrayVersion) before;
		final IntegerArrayVersion oldestToDelete;
		// A null before means squash from the oldest version. Otherwise only the versions strictly
		// between before and this are merged.
		if (versionBefore == null) {
			// This occurs on epoch switch and squashes everything up to this version.
			oldestToDelete = this.base.getOldestVersion();
			if (oldestToDelete == this) {
				// You can not hope to squash everything (everything < this in that case),
				// since we have a record of oldest to latest in the base.
				return;
			}

			this.base.discardAllBefore(oldestToDelete, this);

			// This is not mandatory but allows the most recent versions to be as close to the columns as possible
			updateAfterSquash(null, null);
		} else {
			oldestToDelete = (IntegerArrayVersion) versionBefore.getTransition().getVersion();
			if (oldestToDelete == this) {
				return;
			}
			final TIntLongMap mergedDelta = mergeDeltas(versionBefore, this);

			this.base.discardBetween(versionBefore, this, mergedDelta);

			// This is not mandatory but allows the most recent versions to be as close to the columns as possible
			updateAfterSquash(versionBefore, new IntegerArrayTransition(this, mergedDelta));
		}

		// We do a sort of "version GC" here.
		final IntegerArrayVersion thisVersion = this;
		// Tombstoning is deferred to the collector so readers already in flight on the old chain
		// can finish. Later access to a discarded version throws DiscardedEpochException.
		ActiveCollector.INSTANCE.register(new Runnable() {

			@Override
			public void run() {
				IntegerArrayTransition transition = oldestToDelete.getTransition();
				IntegerArrayVersion currentV = oldestToDelete;
				// Tombstones every version from oldestToDelete up to, but not including, the one
				// with this version's epoch.
				while (currentV.getEpochId() != thisVersion.getEpochId()) {
					// This will effectively "discard" the previous transition. Any pending read will complete correctly (read jumps to the next tx, then the
					// next version) and new reads will be sent to the next epoch's version.
					currentV.setTransition(new TombStoneIntegerArrayTransition(currentV));
					currentV = (IntegerArrayVersion) transition.getVersion();
					transition = currentV.getTransition();
				}
			}
		});
	}

	/**
	 * Squashes the versions after the current one to merge them into the base temporarily. To allow dependencies on the next versions without creating locks, we can do so only if there aren't any
	 * paused readers on any of the versions afterwards. Warning, this is a bit dirty and for advanced users only.
	 */
	@Override
	public void squashAllAfter() {
		// Nothing to squash.
		if (getTransition() == null) {
			return;
		}

		final IMultiVersionIntegerArray.IDiscardProcedure rowProc = ((AIntegerArray) this.base).discardProcedure;

		final TIntLongProcedure proc = squashAllAfterProcedure(rowProc);
		for (IIntegerArrayTransition t = getTransition(); t != null; t = t.getVersion().getTransition()) {
			t.getDelta().forEachEntry(proc);
		}

		if (rowProc != null) {
			// Discard the rows stored in the base beyond this version's size, up to the size of the latest version.
			final int emptyValue = getEmptyValue();
			final IntegerArrayVersion latestVersion = (IntegerArrayVersion) SquashUtil.getHead(this);
			// Base slots from this size up to the head's size are not visible to this version.
			// Their non-empty rows are reported through the discard procedure.
			for (int index = this.size, versionSize = latestVersion.size(); index < versionSize; index++) {
				int row;
				if ((row = this.base.getValue(index)) != emptyValue) {
					rowProc.execute(row);
				}
			}
		}

		// Setting the transition to null doesn't leak anything, squashAllAfter can't be executed when other readers are on the way (no race condition possible here!)
		// The old defunct versions will be GC'ed.
		setTransition(null);
	}

	/**
	 * Creates a new {@link TIntLongProcedure} applying the transitions to the array.
	 *
	 * @param rowProc the procedure called on the discarded rows, may be null
	 * @return the procedure
	 */
	protected TIntLongProcedure squashAllAfterProcedure(final IMultiVersionIntegerArray.IDiscardProcedure rowProc) {
		final Bitmap changed = new Bitmap();
		final int emptyValue = getEmptyValue();
		final int versionSize = this.size;
		return new TIntLongProcedure() {

			@Override
			public boolean execute(int index, long transition) {
				// Only the first transition seen per index is applied. Transitions are walked from
				// this version forward, and its unpack1 is the value as seen by this version, so
				// the base is rolled back to it.
				if (index < versionSize && !changed.get(index)) {
					changed.set(index);
					((AIntegerArray) base).set(index, Bits.unpack1(transition));
				}
				if (rowProc != null) {
					// Indexes past this version's size fall outside its view, so any row they held
					// is reported for discard instead of being restored.
					if (index >= versionSize) {
						// If this value is out of the base's current size, we can safely remove the old row.
						final int oldRow = Bits.unpack1(transition);
						if (oldRow != emptyValue) {
							rowProc.execute(oldRow);
						}
					} else {
						// The base is restored to the value before the transition: discard the row set by the transition.
						final int newRow = Bits.unpack2(transition);
						assert newRow != Bits.unpack1(transition);
						if (newRow != emptyValue) {
							rowProc.execute(newRow);
						}
					}
				}
				return true;
			}
		};
	}

	/**
	 * Merge <code>nextDelta</code> into <code>mergedDelta</code>, not including values at indexes greater than or equal to <code>viewSize</code>.
	 *
	 * @param mergedDelta the first delta, will be returned
	 * @param nextDelta the next delta to merge in
	 * @param viewSize the size of the view
	 * @return the merged deltas
	 */
	protected static TIntLongMap mergeDeltas(TIntLongMap mergedDelta, final TIntLongMap nextDelta, final int viewSize) {
		if (nextDelta == null) {
			return mergedDelta;
		} else if (mergedDelta == null) {
			// The first delta is copied, so later in-place merges do not alter the transition's
			// own map.
			return new TIntLongHashMap(nextDelta);
		} else {

			nextDelta.forEachEntry(new TIntLongProcedure() {
				@Override
				public boolean execute(int index, long value) {
					// If the index is out of the view, skip it.
					if (index >= viewSize) {
						return true;
					}
					// A packed delta entry holds the value before the change (unpack1) and the
					// value after it (unpack2). Merging keeps the earliest before-value and the
					// latest after-value.
					final int nextNewValue = Bits.unpack2(value);
					final long previousDelta = mergedDelta.get(index);
					// no previous delta for this index
					if (previousDelta == Long.MAX_VALUE) {
						mergedDelta.put(index, value);
					} else {
						final int initialValue = Bits.unpack1(previousDelta);
						// If a later change restores the original value, the net change is
						// nothing, so the entry is removed rather than stored as a no-op.
						if (initialValue == nextNewValue) {
							// If the base value is identical to the new one, drop the change.
							mergedDelta.remove(index);
						} else {
							// Otherwise, merge deltas in place.
							mergedDelta.put(index, Bits.pack(initialValue, nextNewValue));
						}
					}
					return true;
				}
			});
			return mergedDelta;
		}
	}

	@Override
	protected ATransactionalVersion.Transition<IntegerArrayVersion> createTransition(IntegerArrayVersion v, IntegerArrayTransaction transaction) {
		return new IntegerArrayTransition(v, transaction.getDelta());
	}

	@Override
	public IntegerArrayTransition getTransition() {
		return (IntegerArrayTransition) super.getTransition();
	}

	/**
	 * A {@link IntegerArrayTransition} that indicates the next version has been discarded.
	 *
	 */
	protected static class TombStoneIntegerArrayTransition extends IntegerArrayTransition {

		/**
		 * Constructor
		 *
		 * @param version previous version
		 */
		public TombStoneIntegerArrayTransition(IntegerArrayVersion version) {
			super(version, null);
		}

		@Override
		public TIntLongMap getDelta() {
			// Both accessors throw, so readers that reach a discarded version fail rather than
			// follow a stale link.
			throw new DiscardedEpochException("This version " + version + " has been garbage collected.");
		}

		@Override
		public IntegerArrayVersion getVersion() {
			throw new DiscardedEpochException("This version " + version + " has been garbage collected.");
		}
	}

	/**
	 * Transition for the next version, containing the delta only.
	 *
	 */
	public static class IntegerArrayTransition extends ATransactionalVersion.Transition<IntegerArrayVersion> implements IIntegerArrayTransition {

		/** delta map of next version */
		protected final TIntLongMap delta;

		/**
		 * Constructor
		 *
		 * @param next next version
		 * @param delta delta map
		 */
		public IntegerArrayTransition(IntegerArrayVersion next, TIntLongMap delta) {
			super(next);
			this.delta = delta;
		}

		@Override
		public TIntLongMap getDelta() {
			return this.delta;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Next: ").append(this.version);
			sb.append(", Delta: {");
			if (this.delta != null) {
				// The string stops after 10 entries to bound its length.
				final int[] count = new int[] { 10 };
				this.delta.forEachEntry(new TIntLongProcedure() {

					@Override
					public boolean execute(int index, long transition) {
						sb
								.append(index)
								.append(":")
								.append(Bits.unpack1(transition))
								.append("-->")
								.append(Bits.unpack2(transition))
								.append(" , ");
						count[0]--;
						return count[0] > 0;
					}
				});
			}
			sb.append("}");
			return sb.toString();
		}
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getEmptyValue() {
		return base.getEmptyValue();
	}

	@Override
	public String toString() {
		return "IntegerArrayVersion @" + epoch.getId() + " #" + Integer.toHexString(hashCode()) + " with size " + size;
	}

}
