package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of operations between a {@link BufferDoubleVector} and a {@link BufferDoubleVector}.
 *
 */
public class BufferDoubleToBufferDoubleVectorBinding extends AVectorBinding  {

	/**
	 * Adds each source element into the destination element at the same index, in place. The
	 * source size drives the loop, so a destination longer than the source keeps its tail
	 * unchanged; a zero-size source changes nothing.
	 */
	@Override
	public void plus(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			// Rejects a destination too short to hold the source length before any block is read,
			// so a failing call leaves the destination untouched.
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			// The plain reads are tried first as a fast path; only when the block and position
			// disagree are they re-read through the volatile accessors until they match.
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			// The destination is validated separately from the source because either vector may be
			// concurrently re-pointed to another block.
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			// Both offsets are converted from the packed long positions once, outside the loop, so
			// every element access is a plain offset plus index.
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				db.addDouble(dpos + i, sb.readDouble(spos + i));
			}
		} finally {
			// acquireFence may return null, in which case there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void plusPositiveValues(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				// Negative source values contribute zero, so only positive values are accumulated;
				// for example source -2.5 and 4.0 add 0.0 and 4.0.
				db.addDouble(dpos + i, Math.max(0d, sb.readDouble(spos + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void plusNegativeValues(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				// Positive source values contribute zero, so only negative values are accumulated;
				// for example source -2.5 and 4.0 add -2.5 and 0.0.
				db.addDouble(dpos + i, Math.min(0d, sb.readDouble(spos + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Subtraction is written as adding the negated source value, using the same in-place addDouble
	 * as plus.
	 */
	@Override
	public void minus(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				db.addDouble(dpos + i, -sb.readDouble(spos + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void minusPositiveValues(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				// Subtracts only the positive part: source 3.0 lowers the destination by 3.0,
				// source -3.0 leaves it unchanged.
				db.addDouble(dpos + i, -Math.max(0d, sb.readDouble(spos + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void minusNegativeValues(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				// Subtracts only the negative part, which raises the destination: source -3.0 adds
				// 3.0, source 3.0 adds nothing.
				db.addDouble(dpos + i, -Math.min(0d, sb.readDouble(spos + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public void copyFrom(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after 
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				// Overwrites rather than accumulates, so the previous destination values in the
				// first size slots are lost.
				db.writeDouble(dpos + i, sb.readDouble(spos + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	@Override
	public boolean equals(IVector source, IVector dest) {
		Object fence = acquireFence();
		try {
			// Different sizes are unequal immediately, which also guarantees the checkIndex below
			// cannot fail.
			if(source.size() != dest.size()) return false;
			
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after 
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after 
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				// Compares bit patterns rather than with ==, so NaN equals a NaN with the same
				// bits, while 0.0 and -0.0 are unequal.
				if(Double.doubleToLongBits(sb.readDouble(spos + i)) != Double.doubleToLongBits(db.readDouble(dpos + i))) {
					return false;
				}
			}
			
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/* ********************************************
	 * 
	 * LambdaBinaryOperator operation
	 * 
	 * *******************************************/
	
	@Override
	public void applyAsInt(IVector source, IVector dest, IntBinaryOperator operator) {
		// Only double operators apply to double buffers; the int, long and float variants always
		// throw.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector dest, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the operator element by element, with the destination value as left operand and the
	 * source value as right, storing the result back into the destination.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector dest, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;
	
			int size = src.size();
			dst.checkIndex(0, size);
	
			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();
	
			if (!ABlockVector.validateBlock(sb, sp)) {
				// On an inconsistent block and position the whole call is handed to the slow path,
				// which retries with volatile reads. The fence taken here is still released in the
				// finally block after the slow path returns.
				slowApplyAsDouble(source, dest, operator);
				return;
			}
	
			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();
	
			if (!ABlockVector.validateBlock(db, dp)) {
				// The source pair read above is discarded; the slow path re-reads and validates
				// both vectors itself.
				slowApplyAsDouble(source, dest, operator);
				return;
			}
	
			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				applyOperation(i, operator, sb, spos, db, dpos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/** Same as {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator)} but re-reads the blocks until their
	 * pointers are valid before applying the operation.
	 */
	protected void slowApplyAsDouble(IVector source, IVector dest, DoubleBinaryOperator operator) {
		// Takes its own fence even when called from applyAsDouble, so the fast path nests two
		// fence acquisitions during the fallback.
		Object fence = acquireFence();
		try {
			IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) dest;

			int size = src.size();
			dst.checkIndex(0, size);

			// Acquire blocks and validate pointers.
			BufferDoubleVectorBlock sb = src.getBlock();
			long sp = src.getPosition();

			if (!ABlockVector.validateBlock(sb, sp)) {
				do {
					sb = src.getBlockVolatile(); // get block first for volatile "happen-before"
					sp = src.getPositionVolatile(); // get pointer after 
				} while (!ABlockVector.validateBlock(sb, sp)); // double check on pointer validation outside loop.
			}

			BufferDoubleVectorBlock db = dst.getBlock();
			long dp = dst.getPosition();

			if (!ABlockVector.validateBlock(db, dp)) {
				do {
					db = dst.getBlockVolatile(); // get block first for volatile "happen-before"
					dp = dst.getPositionVolatile(); // get pointer after 
				} while (!ABlockVector.validateBlock(db, dp)); // double check on pointer validation outside loop.
			}

			// Apply operation.
			int spos = ABlockVector.getBlockPosition(sp);
			int dpos = ABlockVector.getBlockPosition(dp);
			
			for (int i = 0; i < size; i++) {
				applyOperation(i, operator, sb, spos, db, dpos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Reads the destination value before writing the result into the same slot, so the operator
	 * always sees the old destination value; for example with a subtraction operator, destination
	 * 5.0 and source 2.0 give 3.0.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, BufferDoubleVectorBlock sb, int spos, BufferDoubleVectorBlock db, int dpos) {
		db.writeDouble(dpos + i, operator.applyAsDouble(db.readDouble(dpos + i), sb.readDouble(spos + i)));
	}

	@Override
	public void applyAsFloat(IVector source, IVector dest, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
}
