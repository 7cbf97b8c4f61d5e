package com.selsaren.vector;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;

/**
 * A block of storage holding the elements of several vectors, each in its own range. Positions
 * are indices of elements in the block. A block counts the elements released by its vectors,
 * and is dead once all of them are released.
 * <p>
 * The typed accessors that a block does not override refuse the call: a block reads its own
 * type and the wider type of the same family (an int block reads longs, a float block
 * doubles), and writes its own type and the narrower one.
 */
public interface IBlock extends IMemoryMonitored {

	/**
	 * @param allocationSettings the settings of the vectors
	 * @return the size in bytes of a block holding settings.getVectorBlockSize() elements
	 */
	static int getBlockSizeInBytes(final IAllocationSettings allocationSettings) {
		// The result is elements times the byte length of the component type. For example, 1024
		// elements of an 8-byte type give 8192 bytes.
		return allocationSettings.getVectorBlockSize() * Types.getLength(allocationSettings.getComponentType());
	}

	/**
	 * @return the id of this block, distinct from the ids of the other blocks.
	 */
	int getId();

	/**
	 * @return the component type of the elements.
	 */
	int getComponentType();

	/**
	 * @return the id with which the class of this block is registered in the vector bindings.
	 */
	int getBlockBindingId();

	/**
	 * @return the allocation settings this block was created with.
	 */
	IAllocationSettings getAllocationSettings();

	/**
	 * Marks elements of this block as garbage.
	 *
	 * @param length the number of elements released
	 */
	void release(int length);

	/**
	 * @return true once every element of this block has been released.
	 */
	boolean isDead();

	/**
	 * @return true when the share of released elements reaches the compaction limit.
	 */
	boolean isMostlyGarbage();

	/**
	 * @return the share of released elements, in percent.
	 */
	double getPercentGarbage();

	/**
	 * Boxes the element in the wrapper of the component type.
	 */
	default Object read(final int position) {
		// Any content type other than int, long or float falls through to the double accessors.
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			return readInt(position);
		case Types.CONTENT_LONG:
			return readLong(position);
		case Types.CONTENT_FLOAT:
			return readFloat(position);
		default:
			return readDouble(position);
		}
	}

	/**
	 * Values that are not Numbers, null included, are ignored.
	 */
	default void write(final int position, final Object value) {
		if (!(value instanceof Number)) {
			return;
		}
		final Number n = (Number) value;
		// The Number is narrowed with the usual Java conversions, so writing 2.7 to an int block
		// stores 2.
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			writeInt(position, n.intValue());
			break;
		case Types.CONTENT_LONG:
			writeLong(position, n.longValue());
			break;
		case Types.CONTENT_FLOAT:
			writeFloat(position, n.floatValue());
			break;
		default:
			writeDouble(position, n.doubleValue());
		}
	}

	/** Reads an element as a double. */
	default double readDouble(final int position) {
		// Every typed accessor refuses unless the block overrides it. A read or write in a type
		// outside the block's family throws UnsupportedOperationException.
		throw refused();
	}

	/** Reads an element as a float. */
	default float readFloat(final int position) {
		throw refused();
	}

	/** Reads an element as a long. */
	default long readLong(final int position) {
		throw refused();
	}

	/** Reads an element as an int. */
	default int readInt(final int position) {
		throw refused();
	}

	/** Writes a double element. */
	default void writeDouble(final int position, final double value) {
		throw refused();
	}

	/** Writes a float element. */
	default void writeFloat(final int position, final float value) {
		throw refused();
	}

	/** Writes a long element. */
	default void writeLong(final int position, final long value) {
		throw refused();
	}

	/** Writes an int element. */
	default void writeInt(final int position, final int value) {
		throw refused();
	}

	/** Adds a double to an element. */
	default void addDouble(final int position, final double value) {
		// This is a read followed by a write with no lock. Callers must not add to one position
		// from two threads at once. The default needs both the read and the write of the type, so
		// a block that writes a narrower type must override this add itself.
		writeDouble(position, readDouble(position) + value);
	}

	/** Adds a float to an element. */
	default void addFloat(final int position, final float value) {
		writeFloat(position, readFloat(position) + value);
	}

	/** Adds a long to an element. */
	default void addLong(final int position, final long value) {
		writeLong(position, readLong(position) + value);
	}

	/** Adds an int to an element. */
	default void addInt(final int position, final int value) {
		writeInt(position, readInt(position) + value);
	}

	/** Copies dest.length elements from position into dest. */
	default void transfer(final int position, final double[] dest) {
		// Reads one element at a time through the typed reader. position + dest.length must stay
		// inside the block. Blocks may override this with a bulk copy.
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readDouble(position + i);
		}
	}

	/** Copies dest.length elements from position into dest. */
	default void transfer(final int position, final float[] dest) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readFloat(position + i);
		}
	}

	/** Copies dest.length elements from position into dest. */
	default void transfer(final int position, final long[] dest) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readLong(position + i);
		}
	}

	/** Copies dest.length elements from position into dest. */
	default void transfer(final int position, final int[] dest) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readInt(position + i);
		}
	}

	/** Writes src from position on. */
	default void write(final int position, final double[] src) {
		// Writes one element at a time through the typed writer. position + src.length must stay
		// inside the block.
		for (int i = 0; i < src.length; i++) {
			writeDouble(position + i, src[i]);
		}
	}

	/** Writes src from position on. */
	default void write(final int position, final float[] src) {
		for (int i = 0; i < src.length; i++) {
			writeFloat(position + i, src[i]);
		}
	}

	/** Writes src from position on. */
	default void write(final int position, final long[] src) {
		for (int i = 0; i < src.length; i++) {
			writeLong(position + i, src[i]);
		}
	}

	/** Writes src from position on. */
	default void write(final int position, final int[] src) {
		for (int i = 0; i < src.length; i++) {
			writeInt(position + i, src[i]);
		}
	}

	/** Multiplies lgth elements from position by v. */
	default void scale(final int position, final int lgth, final double v) {
		// Scaling has no element-wise fallback. A block that does not override it refuses the
		// call.
		throw refused();
	}

	/** Multiplies lgth elements from position by v. */
	default void scale(final int position, final int lgth, final float v) {
		throw refused();
	}

	/** Multiplies lgth elements from position by v. */
	default void scale(final int position, final int lgth, final long v) {
		throw refused();
	}

	/** Multiplies lgth elements from position by v. */
	default void scale(final int position, final int lgth, final int v) {
		throw refused();
	}

	/**
	 * @return the hash code of lgth elements from position, as java.util.Arrays computes it
	 */
	int hashCode(int position, int lgth);

	/** @return an iterator over the k greatest of lgth elements from position. */
	IPrimitiveIterator topK(int position, int lgth, int k);

	/** @return an iterator over the k smallest of lgth elements from position. */
	IPrimitiveIterator bottomK(int position, int lgth, int k);

	/** @return the indices, relative to position, of the k greatest of lgth elements. */
	int[] topKIndices(int position, int lgth, int k);

	/** @return the indices, relative to position, of the k smallest of lgth elements. */
	int[] bottomKIndices(int position, int lgth, int k);

	/** @return the quantile of order r of lgth elements from position. */
	default double quantileDouble(final int position, final int lgth, final double r) {
		throw refused();
	}

	/** @return the quantile of order r of lgth elements from position. */
	default float quantileFloat(final int position, final int lgth, final double r) {
		throw refused();
	}

	/** @return the quantile of order r of lgth elements from position. */
	default long quantileLong(final int position, final int lgth, final double r) {
		throw refused();
	}

	/** @return the quantile of order r of lgth elements from position. */
	default int quantileInt(final int position, final int lgth, final double r) {
		throw refused();
	}

	/** @return the index, relative to position, of the quantile of order r. */
	int quantileIndex(int position, int lgth, double r);

	/**
	 * The nearest rank of order r among lgth sorted elements: the smallest rank whose share of
	 * the elements reaches r, and at least 1. For example 10 elements and r = 0.9 give rank 9.
	 *
	 * @param lgth the number of elements
	 * @param r the order of the quantile, in ]0, 1]
	 * @return the rank, from 1 to lgth
	 */
	default int nearestRank(final int lgth, final double r) {
		// Math.max keeps the rank at least 1 even when r * lgth is 0. For example, lgth 10 and r
		// 0.05 give ceil(0.5) = 1, and r 0.95 gives ceil(9.5) = 10.
		return Math.max(1, (int) Math.ceil(r * lgth));
	}

	/**
	 * @return the exception refusing an operation that this block does not support.
	 */
	private UnsupportedOperationException refused() {
		// The message carries the runtime class, so the failing block type shows in the exception.
		return new UnsupportedOperationException("This method is not implemented for the block " + getClass().getName());
	}

}
