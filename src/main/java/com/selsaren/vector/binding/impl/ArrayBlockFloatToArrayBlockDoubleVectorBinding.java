/*
 * Adds, subtracts, copies or combines the elements of a block vector whose block is an
 * ArrayFloatVector into a block vector whose block is an ArrayDoubleVector, element by element,
 * widening each float to double. Each arithmetic and copy method casts both arguments, passes the
 * source length to the destination's checkIndex, and reads each vector's block and position. If
 * validateBlock rejects a pair, the method spins on the volatile getters until it accepts one. The
 * method then turns both positions into offsets with getBlockPosition and walks srcLen elements
 * from those offsets. Among the apply variants, only applyAsDouble works; the others throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding from block vectors backed by {@link ArrayFloatVector} to block vectors backed by {@link ArrayDoubleVector}
 */
public class ArrayBlockFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/** @see AVectorBinding#plus(IVector,IVector)  */
	@Override
	public void plus(IVector source, IVector destination) {
		// Only the IBlockVector part of each cast is checked here. Because of erasure, a block of
		// the wrong array type fails later, with a ClassCastException at the getBlock assignment.
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		// srcLen bounds the element loop below. The destination is asked to check the range from 0
		// of that length before any element is read or written.
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		// The first read uses the plain getters. The volatile getters are used only when
		// validateBlock rejects this pair. Inside the loop, block and position are re-read
		// together on every pass, so each validated pair comes from the same pass. The loop has no
		// bound or pause and keeps spinning for as long as validation fails.
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		// The destination is validated on its own, after the source, with the same read-then-spin
		// pattern. The two pairs are therefore checked at different moments.
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// Both offsets are shifted by the same i, so source element i always lands on destination
		// element i. For example, srcBlockAddr 8, dstBlockAddr 3 and i 2 read the float at 10 and
		// update the double at 5.
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// addDouble accumulates into the destination's current value. The float is widened to
			// double, which loses no precision.
			dstBlock.addDouble(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
		}
	}
	
	/** @see AVectorBinding#plusPositiveValues(IVector,IVector)  */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// Math.max with 0 drops negative inputs. For example, 1.5f adds 1.5, while -2.5f adds
			// 0.0 and leaves the element unchanged. A NaN input still passes through as NaN.
			dstBlock.addDouble(dstBlockAddr + i, Math.max(0.f, srcBlock.readFloat(srcBlockAddr + i)));
		}
	}
	
	/** @see AVectorBinding#plusNegativeValues(IVector,IVector)  */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// Math.min with 0 keeps only non-positive inputs. For example, -2.5f adds -2.5, while
			// 1.5f adds 0.0.
			dstBlock.addDouble(dstBlockAddr + i, Math.min(0.f, srcBlock.readFloat(srcBlockAddr + i)));
		}
	}
	
	/** @see AVectorBinding#minus(IVector,IVector)  */
	@Override
	public void minus(IVector source, IVector destination) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// Subtraction is done by adding the negated source value. For example, destination 5.0
			// and source 2f give 3.0.
			dstBlock.addDouble(dstBlockAddr + i, -srcBlock.readFloat(srcBlockAddr + i));
		}
	}
	
	/** @see AVectorBinding#minusPositiveValues(IVector,IVector)  */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// Only positive source values are subtracted. For example, 3f lowers the element by
			// 3.0, while -1f adds -0.0 and leaves it unchanged.
			dstBlock.addDouble(dstBlockAddr + i, -Math.max(0.f, srcBlock.readFloat(srcBlockAddr + i)));
		}
	}
	
	/** @see AVectorBinding#minusNegativeValues(IVector,IVector)  */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// Negating the non-positive part subtracts only negative inputs, which raises the
			// destination. For example, -2f adds 2.0, while 4f adds -0.0.
			dstBlock.addDouble(dstBlockAddr + i, -Math.min(0.f, srcBlock.readFloat(srcBlockAddr + i)));
		}
	}
	
	/** @see AVectorBinding#copyFrom(IVector,IVector)  */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// writeDouble overwrites rather than accumulates. Destination elements at srcLen and
			// beyond are left as they were.
			dstBlock.writeDouble(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
		}
	}
	
	/** @see AVectorBinding#equals(IVector,IVector)  */
	@Override
	public boolean equals(IVector source, IVector destination) {
		// Returns false for every pair without reading either vector.
		return false;
	}
	
	/** @see AVectorBinding#applyAsInt(IVector,IVector,IntBinaryOperator)  */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Integer operators are rejected for this float-to-double pairing, before either argument
		// is cast.
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}
	
	/** @see AVectorBinding#applyAsLong(IVector,IVector,LongBinaryOperator)  */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		// Long operators are rejected in the same way, with the class name in the message.
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}
	
	/** @see AVectorBinding#applyAsDouble(IVector,IVector,DoubleBinaryOperator)  */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Unlike the other operations, this method does not spin. On the first rejected pair it
		// hands the whole call to slowApplyAsDouble, which starts over from the original
		// arguments.
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* block could have been changed, execute slow functional loop */
			slowApplyAsDouble(source, destination, operator);
			// This return is required so the fast loop below never runs on a block and position
			// that failed validation.
			return;
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The destination is checked only after the source passed. A failure here still restarts
		// both vectors in the slow path, so the source block read above is discarded.
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* block could have been changed, execute slow functional loop */
			slowApplyAsDouble(source, destination, operator);
			return;
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// Each element goes through applyOperation, so the fast and slow paths compute the same
		// result.
		for(int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}
	
	/** @see AVectorBinding#applyAsFloat(IVector,IVector,FloatBinaryOperator)  */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		// Float operators are rejected because the destination stores doubles.
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}
	
	/** Use slow functional loop binding */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		@SuppressWarnings("unchecked")
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		
		int srcLen       = src.size();
		dst.checkIndex(0, srcLen);
		
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The slow path repeats the cast and the checkIndex call, then resolves each vector with
		// the spin loop used by the arithmetic methods. Nothing read in applyAsDouble is reused.
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(srcBlock = src.getBlockVolatile()), 
					(srcPostion = src.getPositionVolatile())
					));
		}
		
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			/* validate block numerous times */
			while(!ABlockVector.validateBlock(
					(dstBlock = dst.getBlockVolatile()), 
					(dstPostion = dst.getPositionVolatile())
					));
		}
		
		/* block vector are supposed to be aligned */
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for(int i = 0; i < srcLen; i++) {
			// The loop, offsets and operator call are the same as in the fast path. Only the way
			// the blocks were obtained differs.
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}
	
	/**
	 * Replaces destination element i with operator(current destination value, widened source
	 * value). The destination is the left operand. For example, with (a, b) -> a * b, destination
	 * 2.0 and source 3f give 6.0. Being static, it reads no state from the binding, and each call
	 * updates exactly one destination element.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, ArrayFloatVector srcBlock, int srcBlockAddr, ArrayDoubleVector dstBlock, int dstBlockAddr) {
		dstBlock.writeDouble(
				dstBlockAddr + i, 
				operator.applyAsDouble(
						dstBlock.readDouble(dstBlockAddr + i), 
						srcBlock.readFloat(srcBlockAddr + i))
						);
	}
}
