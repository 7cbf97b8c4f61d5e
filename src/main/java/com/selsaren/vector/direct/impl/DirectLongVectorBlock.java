/*
 * Stores a block of longs in native memory, with position p at address + 8p. Int writes, int
 * additions and int scaling widen into the long paths, so there is one raw read and one raw write.
 * The range hash matches Long.hashCode element by element. The binding id registered when the
 * class is initialized links the block to the vector bindings.
 */
package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.vector.array.impl.AArrayVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Block of longs in native memory, 8 bytes per element. Ints are widened when written.
 */
public class DirectLongVectorBlock extends ADirectVectorBlock {

	/**
	 * @param allocationSettings the settings of the block
	 * @param allocator the allocator of the native memory
	 */
	public DirectLongVectorBlock(final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
		super(allocationSettings, allocator);
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_LONG;
	}

	@Override
	public long readLong(final int position) {
		ActiveCollector.needsFencing(true);
		// The long cast before the shift keeps large positions from overflowing the byte offset.
		return UNSAFE.getLong(address + ((long) position << 3));
	}

	@Override
	public void writeLong(final int position, final long value) {
		UNSAFE.putLong(address + ((long) position << 3), value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeLong(position, value);
	}

	@Override
	public void addInt(final int position, final int value) {
		addLong(position, value);
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// Multiplication wraps on overflow as Java long arithmetic does; v = 3 on 5 stores 15,
			// and a range with lgth zero or less is left alone.
			writeLong(pos, v * readLong(pos));
		}
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		scale(position, lgth, (long) v);
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		int result = 1;
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The same combination as Arrays.hashCode(long[]) over the range.
			final long bits = readLong(pos);
			// For -1 every bit is set, so the xor of the high and low halves is 0 and one element
			// gives 31; an empty range returns 1.
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	protected AArrayVector toHeap(final int position, final int lgth) {
		final long[] a = new long[lgth];
		transfer(position, a);
		return new ArrayLongVector(a);
	}

	private static final int clazzId = VectorBindings.addVectorClass(DirectLongVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return clazzId;
	}

}
