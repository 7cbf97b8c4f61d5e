package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.vector.array.impl.AArrayVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Block of ints in native memory, 4 bytes per element. Ints are widened when read as longs.
 */
public class DirectIntegerVectorBlock extends ADirectVectorBlock {

	/**
	 * @param allocationSettings the settings of the block
	 * @param allocator the allocator of the native memory
	 */
	public DirectIntegerVectorBlock(final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
		// Memory is obtained through the parent constructor using the allocator and settings
		// given.
		super(allocationSettings, allocator);
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_INT;
	}

	@Override
	public int readInt(final int position) {
		// Every native read calls this first. readLong goes through readInt and so calls it too.
		ActiveCollector.needsFencing(true);
		return UNSAFE.getInt(address + ((long) position << 2));
	}

	@Override
	public long readLong(final int position) {
		// Sign extension keeps negative values: -1 reads as -1L.
		return readInt(position);
	}

	@Override
	public void writeInt(final int position, final int value) {
		// The position is widened before the shift so that the byte offset of a large position
		// stays correct.
		UNSAFE.putInt(address + ((long) position << 2), value);
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The int product wraps silently on overflow.
			writeInt(pos, v * readInt(pos));
		}
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		int result = 1;
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The same combination as Arrays.hashCode(int[]) over the range.
			result = 31 * result + readInt(pos);
		}
		// An empty range gives 1, and the result matches AVector.hashCode for equal int elements.
		return result;
	}

	@Override
	protected AArrayVector toHeap(final int position, final int lgth) {
		final int[] a = new int[lgth];
		transfer(position, a);
		return new ArrayIntegerVector(a);
	}

	/**
	 * Registered once when the class loads; its id identifies this block class.
	 */
	private static final int clazzId = VectorBindings.addVectorClass(DirectIntegerVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return clazzId;
	}

}
