package com.selsaren.vector.binding.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.direct.impl.ADirectVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import sun.misc.Unsafe;

public abstract class AVectorBinding implements IVectorBinding{

	/** The UNSAFE reference of this machine. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();


	/** Get a "fence" to prevent collection of the {@link ActiveVector} */
	protected Object acquireFence() {
		// Callers hold the returned fence for as long as they touch the vector's memory and hand
		// it back to releaseFence.
		return ActiveCollector.acquireFastFence();
	}

	/** Release a "fence" to allow collection of the {@link ActiveVector}. After this method is invoked, the vector passed in parameter may be reclaimed by the GC */
	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	/** For internal use only. Retrieves the memory address corresponding to the begin of the working space in the given vector
	 * @param block the direct vector block the vector relies on
	 * @param pos the vector position
	 * @param posToIncOrder the encoding format of the vector
	 *
	 * @return the first address that can be written on this block.*/
	protected static final long getPos(ADirectVectorBlock block, long pos, int posToIncOrder) {
		// The position is shifted by posToIncOrder to turn an element index into a byte offset,
		// e.g. order 3 for 8-byte doubles.
		return block.getAddress()+(ABlockVector.getBlockPosition(pos)<<posToIncOrder);
	}

	/**
	 * For internal use only.
	 * Returns the end position of a range of {@code len} elements starting at {@code pos}.
	 * */
	protected static final long getMaxPos(long pos, long len, int posToIncOrder) {
		// Worked example: pos 100, len 5, posToIncOrder 3 gives 100 + 40 = 140, one past the last
		// byte of five 8-byte elements.
		return pos+(len<<posToIncOrder);
	}

	/**
	 * For internal use only.
	 * Returns the end position of the part of the range that is a multiple of {@code increment}.
	 * */
	protected static final long getMaxUnroll(long pos, long len, int posToIncOrder, int increment) {
		// Worked example: pos 0, len 5, posToIncOrder 3, increment 16 gives (40 / 16) * 16 = 32,
		// so the last 8 bytes are left for a tail pass.
		return pos+((len<<posToIncOrder)/increment)*increment;
	}


}
