package com.selsaren.index.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.impl.TransactionalBase;
import com.selsaren.multiversion.squash.IIntegerArrayTransition;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;
import gnu.trove.procedure.TIntLongProcedure;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.logging.Logger;

/**
 * Integer array index supporting multiple custom implementations
 *
 *
 */
public abstract class AIntegerArray extends TransactionalBase<IntegerArrayVersion> implements IIntegerArray, IMemoryMonitored {
	/**
	 * Shared logger for all integer array implementations.
	 */
	protected final static Logger logger = Logger.getLogger(AIntegerArray.class.getName());
	/** current size */
	protected volatile int size;
	/** largest size known */
	protected int largestSize;
	/** Value used to null values */
	protected final int emptyValue;
	/**
	 * Procedure used when some values stored in this array are discarded, and then no longer used and need to be destroyed.
	 */
	protected IMultiVersionIntegerArray.IDiscardProcedure discardProcedure;

	/**
	 * @param emptyValue
	 *            value used to null values
	 */
	public AIntegerArray(int emptyValue) {
		super();
		this.emptyValue = emptyValue;
		this.size = 0;
		this.largestSize = 0;
	}

	/**
	 * Transfer values of this array into destination, only at points specified by a bitmap.
	 *
	 * @param destination
	 * @param thisSize
	 *            This size of the index should be given here as it will probably be required. This allows a gain of performance.
	 * @param mapping
	 *            Map of which index from this array was mapped to which index of the destination
	 */
	public void transferTo(final AIntegerArray destination, final ChunkedBitmap selectedRows, final int thisSize, final TIntIntMap mapping) {
		// Destination positions are packed densely: the k-th selected row goes to slot k-1, and
		// mapping records p to that slot. With rows 1 and 4 selected, 1 maps to 0 and 4 maps to 1.
		int idx = 0;
		for (int p = 0; p < thisSize; p++) {
			if (selectedRows.get(p)) {
				final int aggId = this.getValue(p);
				final int pointId = idx++;
				destination.set(pointId, aggId);
				mapping.put(p, pointId);
			}
		}
	}

	@Override
	public int getEmptyValue() {
		return emptyValue;
	}

	/**
	 * Set up a procedure that will be called for each "int" value that is discarded from this object
	 *
	 * @param procedure
	 */
	public void setDiscardProcedure(IMultiVersionIntegerArray.IDiscardProcedure procedure) {
		this.discardProcedure = procedure;
	}

	/** Return the procedure called when some values are discarded from this array */
	public IMultiVersionIntegerArray.IDiscardProcedure getDiscardProcedure() {
		return this.discardProcedure;
	}

	/**
	 * Merge the delta of a transaction into the index
	 *
	 * @param transaction
	 */
	protected void merge(final IntegerArrayTransaction transaction) {
		// The low half of each packed transition is the value written by the transaction.
		final TIntLongMap delta = transaction.getDelta();
		if (delta != null && !delta.isEmpty()) {
			delta.forEachEntry(new TIntLongProcedure() {
				@Override
				public boolean execute(final int index, final long transition) {
					final int newValue = Bits.unpack2(transition);
					quickSet(index, newValue);
					return true;
				}
			});
		}
		// Size comes from the transaction, even when the delta is null or empty.
		setSize(transaction.size());
	}

	/** To change the size */
	protected void setSize(final int size) {
		// largestSize only grows, so it still records the high-water mark after a size shrinks.
		this.size = size;
		if (size > largestSize) {
			largestSize = size;
		}
	}

	/**
	 * Set values quickly just to support merge, without re-checking capacity and such
	 *
	 * @param index
	 * @param value
	 */
	protected abstract void quickSet(final int index, final int value);

	/** Fill values */
	protected abstract void fill(int from, int to, int value);

	/**
	 * Set objectId value
	 *
	 * @param index
	 * @param value
	 */
	public void set(final int index, final int value) {
		this.quickSet(index, value);
		// Writing past the end grows size to index + 1; a write inside the range leaves size as it
		// is.
		setSize(Math.max(index + 1, this.size()));
	}

	/**
	 * @param key
	 * @return the value at this key
	 */
	@Override
	public int getValue(final int key) {
		// Reading at or beyond the current size gives the empty value, not stale data.
		return this.readInLimits(key, this.size);
	}

	@Override
	public void transferValues(final int[] keys, final int[] values, final int numIndexes) {
		this.transferValuesInLimits(keys, values, numIndexes, this.size);
	}

	/**
	 * Fill output from indexes
	 *
	 * @param keys
	 * @param output
	 * @param numIndexes
	 * @param limit
	 */
	public abstract void transferValuesInLimits(int[] keys, int[] output, int numIndexes, int limit);

	/**
	 * Get a value from its index only if it's lower than the limit
	 *
	 * @return a value for this index in provided limits
	 */
	public abstract int readInLimits(int index, int limit);

	/**
	 * @return the size
	 */
	@Override
	public int size() {
		return this.size;
	}

	/**
	 * Ensure this Array can handle a given size, by internally increasing its storage capacity appropriately.
	 *
	 * @param size
	 * @return new size
	 */
	protected abstract int ensureCapacity(final int size);

	/**
	 * Display current index
	 *
	 * @return
	 */
	@Override
	public String toString() {
		// Size is read once so the header and the value loop agree, even if the volatile field
		// changes.
		final int size = this.size;
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [").append("size=").append(size).append(", ").append("emptyValue=").append(emptyValue).append(", ");

		sb.append("values=[");
		// At most the first 10 values are printed.
		final int numElems = Math.min(size, 10);
		for (int i = 0; i < numElems; i++) {
			sb.append(this.readInLimits(i, size)).append(",");
		}
		// Replace the trailing ',' by a ']' (if table is not empty)
		if (0 == size) {
			sb.append("]");
		} else if (size <= 10) {
			// Replaces the last comma with the closing bracket; a longer array instead ends with
			// "...]".
			sb.setCharAt(sb.length() - 1, ']');
		} else {
			sb.append("...]");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * @return
	 */
	public static ChunkedBitmap extractValidIndexes(final ISquashableIntegerArrayVersion fromV, final ISquashableIntegerArrayVersion toV) {
		// A point is valid if any transition from fromV to toV wrote it, or if the base holds a
		// non-empty value for it.
		final ChunkedBitmap validPoints = new ChunkedBitmap(toV.size());
		// Diff them
		{
			// Walks the chain of transitions, each leading to the next version, until toV is
			// reached.
			for (ISquashableIntegerArrayVersion current = fromV; current != toV;) {
				final IIntegerArrayTransition t = current.getTransition();
				final TIntLongMap delta = t.getDelta();
				if (delta != null) {
					delta.forEachKey(new TIntProcedure() {

						@Override
						public boolean execute(final int index) {
							validPoints.set(index);
							return true;
						}
					});
				}
				current = t.getVersion();

			}
		}
		// Who to check if a point exists or not
		{
			final IIntegerArray base = fromV.getBase();
			final int emptyValue = base.getEmptyValue();
			// The scan covers toV's size, since later rows may exist only in the newer version.
			for (int i = 0; i < toV.size(); i++) {
				if (base.getValue(i) != emptyValue) {
					validPoints.set(i);
				}
			}
		}
		return validPoints;
	}

	/**
	 * @param key
	 * @return
	 */
	public abstract boolean isEmptyValue(int key);

	/**
	 * Discard all values between two versions
	 *
	 * NB : BOTH {@link ISquashableIntegerArrayVersion} are VERSIONS !! Meaning versionBefore&lt;=&gt;base and versionAfter&lt;=&gt;base
	 *
	 * @param versionBefore
	 *            Version considered as before the merged transition
	 * @param versionAfter
	 *            Version considered as after the merged transition
	 */
	protected void discardBetween(final ISquashableIntegerArrayVersion versionBefore, final ISquashableIntegerArrayVersion versionAfter, final TIntLongMap mergedDelta) {
		// With no discard procedure set, there is nothing to notify.
		final IMultiVersionIntegerArray.IDiscardProcedure proc = discardProcedure;
		if (proc == null) {
			return;
		}
		// Values that survive in the merged delta must not be discarded, even if an intermediate
		// step wrote them.
		final TIntSet mergedNewValues = getNewValues(mergedDelta);
		final int sizeVersionBefore = versionBefore.size();
		for (ISquashableIntegerArrayVersion current = versionBefore; current != versionAfter;) {
			final IIntegerArrayTransition t = current.getTransition();
			final TIntLongMap delta = t.getDelta();
			if (delta != null) {
				delta.forEachEntry(new TIntLongProcedure() {
					@Override
					public boolean execute(final int index, final long transition) {
						// Below the old size, an intermediate new value is dropped unless the
						// merge keeps it. Past it, the row did not exist before, so the value that
						// was replaced is the one released.
						if (index < sizeVersionBefore) {
							final int newValue = Bits.unpack2(transition);
							if (newValue != emptyValue && !mergedNewValues.contains(newValue)) {
								proc.execute(newValue);
							}
						} else {
							final int oldValue = Bits.unpack1(transition);
							if (oldValue != emptyValue) {// THIS MAY HAPPEN
								proc.execute(oldValue);
							}
						}
						return true;
					}
				});
			}
			current = t.getVersion();
		}
	}

	/**
	 * @param delta
	 * @return
	 */
	protected static TIntSet getNewValues(final TIntLongMap delta) {
		// A null delta gives an empty set, so no value counts as kept.
		final TIntSet newValues = new TIntHashSet();
		if (null == delta) {
			return newValues;
		} else {
			delta.forEachValue(new TLongProcedure() {

				@Override
				public boolean execute(final long transition) {
					newValues.add(Bits.unpack2(transition));
					return true;
				}
			});
			return newValues;
		}
	}

	/**
	 * @param oldestVersionToDelete
	 * @param versionAfter
	 */
	protected void discardAllBefore(final ISquashableIntegerArrayVersion oldestVersionToDelete, final ISquashableIntegerArrayVersion versionAfter) {
		// Every old value (the high half) replaced in the deleted versions is passed to the
		// discard procedure.
		final IMultiVersionIntegerArray.IDiscardProcedure proc = discardProcedure;
		if (proc == null) {
			return;
		}
		IIntegerArrayTransition t;
		// t is assigned in the body before the update clause reads it to move to the next version.
		for (ISquashableIntegerArrayVersion v = oldestVersionToDelete; v != versionAfter; v = t.getVersion()) {
			t = v.getTransition();
			final TIntLongMap delta = t.getDelta();
			if (null != delta) {
				delta.forEachEntry(new TIntLongProcedure() {
					@Override
					public boolean execute(final int index, final long transition) {
						final int oldValue = Bits.unpack1(transition);
						if (oldValue != emptyValue) {// THIS MAY HAPPEN
							proc.execute(oldValue);
						}
						return true;
					}
				});
			}
		}

	}

	/**
	 * Destroy this object, discarding all its chunks
	 */
	public abstract Runnable destroy();

	public abstract boolean isTransient();
}
