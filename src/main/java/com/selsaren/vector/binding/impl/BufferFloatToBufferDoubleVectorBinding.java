/*
 * Adds, subtracts, copies or combines the elements of a float-valued buffer vector into a
 * double-valued buffer vector, one element at a time, changing the destination in place. Each
 * working operation follows the same sequence. It takes a fence from the base class and casts both
 * arguments to their block-vector types. It then checks the destination against the source length
 * and fetches each vector's block and position, falling back to volatile re-reads when the pair
 * fails validation. Finally it turns the positions into int offsets and loops over the source
 * length, releasing the fence in a finally block even when a cast or check throws. Only the
 * double-operator variant of apply is implemented, with a fast path and a volatile slow path that
 * share one per-element helper.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The source must be a block vector over float blocks and the destination a block vector over
 * double blocks. Generic arguments are erased, so each cast only checks the IBlockVector
 * interface, and a wrong block type surfaces later, when getBlock's result is assigned.
 */
public class BufferFloatToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element, widened from float to double, onto the destination element at the
	 * same index; destination elements past the source length are left as they are.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		
		// The fence is taken before any vector is read and may be null, which is why its release
		// in the finally block is guarded.
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			// The destination range from 0 to the source length is checked before the element
			// loop, so an index failure happens before any destination element changes.
			dst.checkIndex(0, srcLen);

			// A plain read of block and position is tried first; validateBlock decides whether
			// that pair can be used as is.
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				// Re-reads both fields with volatile reads until validateBlock accepts them
				// together; the loop has no bound, so the method proceeds only once a consistent
				// block and position are observed.
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}

			// Converts each long position to the int offset used inside its block; element i of
			// each vector is then at offset plus i.
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			// With source 1.5f and destination 2.0 the destination becomes 3.5; an empty source
			// skips the loop and writes nothing, though the fence and block checks still run.
			for (int i = 0; i < srcLen; ++i) {
				dstBlock.addDouble(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			// Runs on normal return and on any exception from the casts, the index check or
			// element access.
			if (fence != null) releaseFence(fence);
		}
		
	}

	/**
	 * Adds only the positive part of each source element: Math.max with 0.0f maps negatives to
	 * zero before widening.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			for (int i = 0; i < srcLen; ++i) {
				// Source -2.5f adds 0.0 and leaves the destination value unchanged; 4.0f adds 4.0.
				// A NaN source passes through Math.max as NaN.
				dstBlock.addDouble(dstBlockAddr + i, Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) releaseFence(fence);
		}
	}

	/**
	 * Adds only the negative part of each source element, clamping positives to zero with
	 * Math.min.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			for (int i = 0; i < srcLen; ++i) {
				// Source 3.0f adds 0.0; source -1.25f lowers the destination by 1.25.
				dstBlock.addDouble(dstBlockAddr + i, Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) releaseFence(fence);
		}

	}

	/**
	 * Subtracts each widened source element from the destination element at the same index by
	 * adding its negation.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			for (int i = 0; i < srcLen; ++i) {
				// Negation is applied to the float before widening, which is exact, so destination
				// 2.0 minus source 0.5f gives 1.5.
				dstBlock.addDouble(dstBlockAddr + i, -srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) releaseFence(fence);
		}
		
	}

	/**
	 * Subtracts only the positive part of each source element; negative source elements contribute
	 * zero.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			for (int i = 0; i < srcLen; ++i) {
				// Source 3.0f subtracts 3.0; source -3.0f gives -Math.max(0, -3) = -0.0, which
				// leaves a nonzero destination value unchanged.
				dstBlock.addDouble(dstBlockAddr + i, -Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) releaseFence(fence);
		}

	}

	/**
	 * Subtracts only the negative part of each source element, which raises the destination.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			for (int i = 0; i < srcLen; ++i) {
				// Source -2.0f gives -Math.min(0, -2) = 2.0, so a destination of 1.0 becomes 3.0;
				// positive source elements add zero.
				dstBlock.addDouble(dstBlockAddr + i, -Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) releaseFence(fence);
		}

	}

	/**
	 * Overwrites the first source-length destination elements with the widened source values
	 * instead of accumulating onto them.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				// Widening float to double is exact, so 0.1f is stored as 0.10000000149011612, not
				// as the double closest to 0.1.
				dstBlock.writeDouble(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) releaseFence(fence);
		}
		
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	/**
	 * Unsupported, like the long and float operator variants; each throws
	 * UnsupportedOperationException naming the runtime class, without taking a fence.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fast path: uses the plain reads of block and position and hands the whole operation to
	 * slowApplyAsDouble as soon as either pair fails validation, instead of spinning here.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		
		/**
		 * Acquire the vector fence first.
		 */
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* If the block was concurrently boxed, fall back to the slow path
			 * which performs volatile reads.
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				// The slow path takes its own fence while this one is still held; returning from
				// inside try still runs the finally block, so this fence is released after the
				// slow path finishes. No element has been written yet, so the slow path starts
				// from unmodified destination values.
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				slowApplyAsDouble(source, destination, operator);
				return;
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			for (int i = 0; i < srcLen; ++i) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			/**
			 * Release the vector fence IF not null
			 */
			if (fence != null) releaseFence(fence);
		}
	}

	
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Redoes the full operation with the spinning volatile re-reads used by the plus, minus and
	 * copy methods, so it completes only against a validated block and position pair. It re-checks
	 * the destination range and re-reads both vectors from scratch rather than reusing values from
	 * the fast path.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator){
		/**
		 * Acquire the vector fence first.
		 */
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			@SuppressWarnings("unchecked")
			IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
			
			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			/* Volatile read guaranteeing visibility in case the block was concurrently
			 * boxed (resulting in block change visibility).
			 */
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				while(true) {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
					if(ABlockVector.validateBlock(srcBlock,srcPostion)){
						break;
					}
				}
			}

			BufferDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			/* Same as above but in destination */
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				while(true) {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
					if(ABlockVector.validateBlock(dstBlock,dstPostion)){
						break;
					}
				}
			}
			
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			for (int i = 0; i < srcLen; ++i) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			/**
			 * Release the vector fence IF not null
			 */
			if (fence != null) releaseFence(fence);
		}
	}
	
	/**
	 * Applies the operator to one element pair and writes the result back. The current destination
	 * value is the first operand and the source value, widened to double, is the second. With a
	 * multiplying operator, destination 2.0 and source 1.5f give 3.0; with a subtracting operator
	 * the result is destination minus source, not the reverse. Being static, it is shared by both
	 * apply paths without touching instance state.
	 */
	static protected void applyOperation(int i, DoubleBinaryOperator operator,BufferFloatVectorBlock srcBlock,int srcBlockAddr,BufferDoubleVectorBlock dstBlock,int dstBlockAddr){
		dstBlock.writeDouble(
				dstBlockAddr + i,
				operator.applyAsDouble(
						dstBlock.readDouble(dstBlockAddr + i),
						srcBlock.readFloat(srcBlockAddr + i) //widened to double on read
						)
				);
	}
	
}
