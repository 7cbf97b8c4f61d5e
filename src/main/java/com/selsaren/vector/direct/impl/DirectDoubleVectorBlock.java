/*
 * Stores a block of doubles in native memory, with position p at address + 8p. Float writes, float
 * additions and the float, long and int scale overloads are all widened into the double paths. The
 * binding id registered once when the class is initialized lets the bindings pair this block with
 * other vector classes.
 */
package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.vector.array.impl.AArrayVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Block of doubles in native memory, 8 bytes per element. Floats are widened when written.
 */
public class DirectDoubleVectorBlock extends ADirectVectorBlock {

	/**
	 * @param allocationSettings the settings of the block
	 * @param allocator the allocator of the native memory
	 */
	public DirectDoubleVectorBlock(final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
		super(allocationSettings, allocator);
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_DOUBLE;
	}

	@Override
	public double readDouble(final int position) {
		ActiveCollector.needsFencing(true);
		// The cast to long comes before the shift, so the byte offset is computed in 64 bits:
		// position 300000000 gives 2400000000, which is past the int limit of 2147483647.
		return UNSAFE.getDouble(address + ((long) position << 3));
	}

	@Override
	public void writeDouble(final int position, final double value) {
		UNSAFE.putDouble(address + ((long) position << 3), value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		writeDouble(position, value);
	}

	@Override
	public void addFloat(final int position, final float value) {
		addDouble(position, value);
	}

	@Override
	public void scale(final int position, final int lgth, final double v) {
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// Reads, multiplies and writes back each position of [position, position + lgth); a
			// zero or negative lgth leaves the block untouched.
			writeDouble(pos, v * readDouble(pos));
		}
	}

	@Override
	public void scale(final int position, final int lgth, final float v) {
		scale(position, lgth, (double) v);
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		scale(position, lgth, (double) v);
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		scale(position, lgth, (double) v);
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		int result = 1;
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The same combination as Arrays.hashCode(double[]) over the range.
			final long bits = Double.doubleToLongBits(readDouble(pos));
			// Folds the 64 bits into an int as Long.hashCode does, so a range hashes like
			// AVector.hashCode over the same values. One element 1.0 gives 31 + 1072693248 =
			// 1072693279, and an empty range returns 1.
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	protected AArrayVector toHeap(final int position, final int lgth) {
		final double[] a = new double[lgth];
		transfer(position, a);
		return new ArrayDoubleVector(a);
	}

	private static final int clazzId = VectorBindings.addVectorClass(DirectDoubleVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return clazzId;
	}

}
