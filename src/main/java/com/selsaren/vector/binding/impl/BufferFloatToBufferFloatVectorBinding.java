/*
 * Runs element-wise operations between two float vectors stored in BufferFloatVectorBlock blocks,
 * reading the first argument and writing results into the second, which acts as the accumulator.
 * Each public operation follows the same order. It acquires a fence, casts both arguments to block
 * vectors and checks that the accumulator can take the source length. It then settles each
 * vector's block and position, turns each position into a block offset with getBlockPosition, and
 * walks the source length element by element. The fence is released in a finally block whenever it
 * is non-null, so early returns and exceptions release it too.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The methods cast their IVector arguments with no instanceof check, so callers must pass
 * IBlockVector instances; anything else throws ClassCastException before any element is read or
 * written.
 */
public class BufferFloatToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Hands each source float, unchanged, to the accumulator block's addFloat at the matching
	 * offset. For example, with a source of size 3 at block offset 10 and an accumulator at offset
	 * 40, source offsets 10..12 feed accumulator offsets 40..42.
	 */
	@Override
	public void plus(IVector feeder, IVector accumulator) {
		 // acquireFence may return null, which is why the finally block releases the fence only
		 // when it is non-null.
		 Object fence= acquireFence();
	        try {
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            // Only the source length drives the loop, so an accumulator longer than the source
	            // keeps its trailing elements untouched. A source of size zero runs no iterations
	            // and leaves the accumulator unchanged.
	            final int srcLen = src.size();

	            // The range 0..srcLen is checked against the accumulator before either block is
	            // read, so if this check throws, no element has been changed yet.
	            dst.checkIndex(0, srcLen);

	            // The plain getters are tried first; the volatile getters below are reached only
	            // when validateBlock rejects this pair.
	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            // Re-read block and position until they are consistent with each other
	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	                // There is no retry limit: the loop keeps spinning until a block and position
	                // taken from the volatile getters pass validateBlock together.
	                do {
	                    srcBlock = src.getBlockVolatile();
	                    srcPostion = src.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
	            }

	            // The accumulator is settled separately, after the source, so the two
	            // block/position pairs are resolved one after the other and not as a single
	            // snapshot.
	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	                do {
	                    dstBlock = dst.getBlockVolatile();
	                    dstPostion = dst.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
	            }

	            // getBlockPosition turns each long position into an int offset inside its block;
	            // element i of each vector then sits at that offset plus i.
	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            // The source and accumulator offsets advance together, so element i of the source
	            // always feeds element i of the accumulator.
	            for (int i =0; i <srcLen; i++) {
	                dstBlock.addFloat(dstBlockAddr+i, srcBlock.readFloat(srcBlockAddr+i));	
	            }
	        } finally {
	            if (fence != null) {
	                releaseFence(fence);
	            }
	        }
	}
	
	/**
	 * Math.max(0.0f, x) clamps negatives to zero before the value is handed on. Source values 3.0,
	 * -2.5 and 0.0 feed 3.0, 0.0 and 0.0, while a NaN source value passes through Math.max as NaN.
	 */
	@Override
	public void plusPositiveValues(IVector feeder, IVector accumulator) {
		 Object fence= acquireFence();
	        try {
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            final int srcLen = src.size();

	            dst.checkIndex(0, srcLen);

	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	                do {
	                    srcBlock = src.getBlockVolatile();
	                    srcPostion = src.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
	            }

	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	                do {
	                    dstBlock = dst.getBlockVolatile();
	                    dstPostion = dst.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
	            }

	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            for (int i =0; i <srcLen; i++) {
	                dstBlock.addFloat(dstBlockAddr+i, Math.max(0.0f, srcBlock.readFloat(srcBlockAddr+i)));	
	            }
	        } finally {
	            if (fence != null) {
	                releaseFence(fence);
	            }
	        }
		
	}
	
	/**
	 * Math.min(0.0f, x) keeps only negative parts: source values 3.0 and -2.5 feed 0.0 and -2.5
	 * into addFloat.
	 */
	@Override
	public void plusNegativeValues(IVector feeder, IVector accumulator) {
		 Object fence= acquireFence();
	        try {
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            final int srcLen = src.size();

	            dst.checkIndex(0, srcLen);

	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	                do {
	                    srcBlock = src.getBlockVolatile();
	                    srcPostion = src.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
	            }

	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	                do {
	                    dstBlock = dst.getBlockVolatile();
	                    dstPostion = dst.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
	            }

	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            for (int i =0; i <srcLen; i++) {
	                dstBlock.addFloat(dstBlockAddr+i, Math.min(0.0f, srcBlock.readFloat(srcBlockAddr+i)));	
	            }
	        } finally {
	            if (fence != null) {
	                releaseFence(fence);
	            }
	        }
	}
	
	/**
	 * Negates each source value before handing it to addFloat, so a source value of 1.5 feeds -1.5
	 * into the matching slot; the block has no separate subtract call here.
	 */
	@Override
	public void minus(IVector feeder, IVector accumulator) {
		Object fence= acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
            @SuppressWarnings("unchecked")
            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

            final int srcLen = src.size();

            dst.checkIndex(0, srcLen);

            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();

            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            BufferFloatVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();

            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

            for (int i =0; i <srcLen; i++) {
                dstBlock.addFloat(dstBlockAddr+i, -srcBlock.readFloat(srcBlockAddr+i));	
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
	}
	
	/**
	 * Clamps first, then negates. Source values 4.0 and -1.0 become 4.0 and 0.0 after Math.max,
	 * then -4.0 and -0.0, so only positive source parts are fed in, with their sign flipped.
	 */
	@Override
	public void minusPositiveValues(IVector feeder, IVector accumulator) {
		 Object fence= acquireFence();
	        try {
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            final int srcLen = src.size();

	            dst.checkIndex(0, srcLen);

	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	                do {
	                    srcBlock = src.getBlockVolatile();
	                    srcPostion = src.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
	            }

	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	                do {
	                    dstBlock = dst.getBlockVolatile();
	                    dstPostion = dst.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
	            }

	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            for (int i =0; i <srcLen; i++) {
	                dstBlock.addFloat(dstBlockAddr+i, -Math.max(0.0f, srcBlock.readFloat(srcBlockAddr+i)));	
	            }
	        } finally {
	            if (fence != null) {
	                releaseFence(fence);
	            }
	        }
		
	}

	/**
	 * Math.min keeps the negative parts and the leading minus flips them. Source values -2.0 and
	 * 5.0 become -2.0 and 0.0, then 2.0 and -0.0, so negative source parts are fed in as positive
	 * amounts.
	 */
	@Override
	public void minusNegativeValues(IVector feeder, IVector accumulator) {
		 Object fence= acquireFence();
	        try {
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            final int srcLen = src.size();

	            dst.checkIndex(0, srcLen);

	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	                do {
	                    srcBlock = src.getBlockVolatile();
	                    srcPostion = src.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
	            }

	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	                do {
	                    dstBlock = dst.getBlockVolatile();
	                    dstPostion = dst.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
	            }

	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            for (int i =0; i <srcLen; i++) {
	                dstBlock.addFloat(dstBlockAddr+i, -Math.min(0.0f, srcBlock.readFloat(srcBlockAddr+i)));	
	            }
	        } finally {
	            if (fence != null) {
	                releaseFence(fence);
	            }
	        }
		
	}
	
	/**
	 * Each source value goes through writeFloat, replacing the accumulator slot's value instead of
	 * being passed to addFloat. Slots at or beyond the source length are not written.
	 */
	@Override
	public void copyFrom(IVector src, IVector dst) {
		Object fence= acquireFence();
        try {
            @SuppressWarnings("unchecked")
            IBlockVector<BufferFloatVectorBlock> srcBuf = (IBlockVector<BufferFloatVectorBlock>) src;
            @SuppressWarnings("unchecked")
            IBlockVector<BufferFloatVectorBlock> dstBuf = (IBlockVector<BufferFloatVectorBlock>) dst;

            final int srcLen = srcBuf.size();

            dstBuf.checkIndex(0, srcLen);

            BufferFloatVectorBlock srcBlock = srcBuf.getBlock();
            long srcPostion = srcBuf.getPosition();

            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = srcBuf.getBlockVolatile();
                    srcPostion = srcBuf.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            BufferFloatVectorBlock dstBlock = dstBuf.getBlock();
            long dstPostion = dstBuf.getPosition();

            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dstBuf.getBlockVolatile();
                    dstPostion = dstBuf.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

            for (int i =0; i <srcLen; i++) {
                dstBlock.writeFloat(dstBlockAddr+i, srcBlock.readFloat(srcBlockAddr+i));	
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
	}

	/**
	 * A size mismatch returns false before the casts or checkIndex run, and the finally block
	 * still releases the fence on that path.
	 */
	@Override
	public boolean equals(IVector feeder, IVector accumulator) {
		 Object fence= acquireFence();
	        try {
	        	 if (feeder.size()!=accumulator.size()) return false;
	        	 
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            final int srcLen = src.size();

	            dst.checkIndex(0, srcLen);

	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	                do {
	                    srcBlock = src.getBlockVolatile();
	                    srcPostion = src.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
	            }

	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	                do {
	                    dstBlock = dst.getBlockVolatile();
	                    dstPostion = dst.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
	            }

	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            // The loop stops at the first differing pair and returns false. It returns true
	            // only when all srcLen pairs match, so two empty vectors compare equal.
	            for (int i = 0; i <srcLen; i++) {
	                float v1 = srcBlock.readFloat(srcBlockAddr+i);	
	                float v2 = dstBlock.readFloat(dstBlockAddr+i);
	                // The comparison uses the bit patterns from floatToIntBits, not ==. Because
	                // floatToIntBits folds every NaN to one pattern, NaN matches NaN. Because 0.0f
	                // and -0.0f differ in the sign bit, they do not match.
	                if (Float.floatToIntBits(v1)!=Float.floatToIntBits(v2)) {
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

	
	/**
	 * This method and the long and double overloads below throw at once; in this binding, only
	 * applyAsFloat runs an element-wise operator.
	 */
	@Override
	public void applyAsInt(IVector feeder, IVector accumulator, IntBinaryOperator op) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());

	}

	@Override
	public void applyAsLong(IVector feeder, IVector accumulator, LongBinaryOperator op) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());

	}

	@Override
	public void applyAsDouble(IVector feeder, IVector accumulator, DoubleBinaryOperator op) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());

	}

	/**
	 * Fast path: each vector's plain block and position are read once. If either pair fails
	 * validateBlock, the whole call is handed to slowApplyAsFloat and this method touches no
	 * element itself.
	 */
	@Override
	public void applyAsFloat(IVector feeder, IVector accumulator, FloatBinaryOperator op) {
		Object fence= acquireFence();
	        try {
	           
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            final int srcLen = src.size();

	            dst.checkIndex(0, srcLen);

	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            // Fall back to the path that re-reads the volatile block state
	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	               	// slowApplyAsFloat acquires its own fence while this method's fence is still
	               	// held; the outer fence is released by this method's finally after the
	               	// delegated call returns.
	               	slowApplyAsFloat(feeder, accumulator, op);
	               	return;
	            }

	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            // The accumulator is checked only after the source has passed. A failing
	            // accumulator still sends the whole call to the slow path, which resolves the
	            // source again from the start instead of reusing srcBlock.
	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	               	slowApplyAsFloat(feeder, accumulator, op);
	               	return;
	            }

	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            for (int i = 0; i < srcLen; i++) {
	            	applyOperation(i, op, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);	
	            }
	        } 
	        finally {
	            if (fence != null) {
	                releaseFence(fence);
	            }
	        }
	}

	/**
	 * Runs the same element loop as applyAsFloat, but re-reads any pair that fails validateBlock
	 * through the volatile getters until it passes, instead of handing off.
	 */
	protected void slowApplyAsFloat(IVector feeder, IVector accumulator, FloatBinaryOperator op) {
		 Object fence= acquireFence();
	        try {
	           
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) feeder;
	            @SuppressWarnings("unchecked")
	            IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) accumulator;

	            // The size is read again here rather than passed in, so the range check on the
	            // accumulator is repeated on this path.
	            final int srcLen = src.size();

	            dst.checkIndex(0, srcLen);

	            BufferFloatVectorBlock srcBlock = src.getBlock();
	            long srcPostion = src.getPosition();

	            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
	                do {
	                    srcBlock = src.getBlockVolatile();
	                    srcPostion = src.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
	            }

	            BufferFloatVectorBlock dstBlock = dst.getBlock();
	            long dstPostion = dst.getPosition();

	            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
	                do {
	                    dstBlock = dst.getBlockVolatile();
	                    dstPostion = dst.getPositionVolatile();
	                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
	            }

	            final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
	            final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

	            for (int i = 0; i < srcLen; i++) {
	            	applyOperation(i, op, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);	
	            }
	        } finally {
	            if (fence != null) {
	                releaseFence(fence);
	            }
	        }
	}

	/**
	 * The accumulator value is the operator's first argument and the source value its second, and
	 * the result overwrites the accumulator slot. For example, with op (a, b) -> a - b,
	 * accumulator 5.0 and source 2.0 give 3.0 written back. Callers invoke it once per index from
	 * 0 upward, so the operator sees elements in order.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator op, BufferFloatVectorBlock srcBlock,
			final int srcBlockAddr, BufferFloatVectorBlock dstBlock, final int dstBlockAddr) {
		float op1 = dstBlock.readFloat(dstBlockAddr + i);
		float op2 = srcBlock.readFloat(srcBlockAddr + i);
		float res = op.applyAsFloat(op1, op2);
		
		dstBlock.writeFloat(dstBlockAddr + i, res);
	}

	

}
