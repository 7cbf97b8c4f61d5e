/*
 * Stores a block of floats in native memory, with position p at address + 4p. Double reads widen
 * readFloat, so every read path goes through the one raw getFloat call. The long and int scale
 * overloads narrow their factor to float and reuse the float loop. The range hash and the on-heap
 * copy work on caller-given positions, and the registered binding id ties this block to the vector
 * bindings.
 */
package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.vector.array.impl.AArrayVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.binding.impl.VectorBindings;

/**
 * Block of floats in native memory, 4 bytes per element. Floats are widened when read as
 * doubles.
 */
public class DirectFloatVectorBlock extends ADirectVectorBlock {

	/**
	 * @param allocationSettings the settings of the block
	 * @param allocator the allocator of the native memory
	 */
	public DirectFloatVectorBlock(final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
		super(allocationSettings, allocator);
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_FLOAT;
	}

	@Override
	public float readFloat(final int position) {
		ActiveCollector.needsFencing(true);
		// Casting to long before the shift keeps the offset in 64 bits: position 600000000 gives
		// 2400000000 bytes, beyond the int range.
		return UNSAFE.getFloat(address + ((long) position << 2));
	}

	@Override
	public double readDouble(final int position) {
		return readFloat(position);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		UNSAFE.putFloat(address + ((long) position << 2), value);
	}

	@Override
	public void scale(final int position, final int lgth, final float v) {
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The product is taken in float precision, so v = 2.5 on 4.0 stores 10.0, and lgth of
			// zero or less does nothing.
			writeFloat(pos, v * readFloat(pos));
		}
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		scale(position, lgth, (float) v);
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		scale(position, lgth, (float) v);
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		int result = 1;
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The same combination as Arrays.hashCode(float[]) over the range.
			result = 31 * result + Float.floatToIntBits(readFloat(pos));
		}
		return result;
	}

	@Override
	protected AArrayVector toHeap(final int position, final int lgth) {
		final float[] a = new float[lgth];
		transfer(position, a);
		return new ArrayFloatVector(a);
	}

	private static final int clazzId = VectorBindings.addVectorClass(DirectFloatVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return clazzId;
	}

}
