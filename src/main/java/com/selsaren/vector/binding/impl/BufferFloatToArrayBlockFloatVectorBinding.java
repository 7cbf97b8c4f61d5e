/*
 * Applies element-wise float operations from a source block vector whose blocks are
 * BufferFloatVectorBlock instances onto a destination block vector whose blocks are
 * ArrayFloatVector instances. Each operation takes a fence from the base class, casts both
 * vectors, range-checks the destination against the source length, and reads each vector's block
 * and position. If validateBlock rejects a pair, the operation re-reads it with volatile getters
 * until it passes, then converts positions to in-block offsets and loops over the elements. The
 * fence is released in a finally block, and only when one was returned. The int, long and double
 * apply variants throw, and applyAsFloat falls back to slowApplyAsFloat instead of spinning.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The casts are unchecked generics, so a vector that is not an IBlockVector fails at the cast,
 * while a wrong block type only fails with ClassCastException when getBlock's result is assigned
 * to the typed local.
 */
public class BufferFloatToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index, for example src [1,2]
	 * onto dst [10,20] gives [11,22]; destination elements past srcLen are untouched.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is held from before the first read of either vector until the loop ends, and
		// releaseFence is skipped when acquireFence returned null.
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			// srcLen drives both the destination range check and the loop, so a zero-length source
			// still acquires both blocks but changes nothing.
			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			// The block and position are first read with plain getters; only if validateBlock
			// rejects that pair does the loop below re-read both with volatile getters, spinning
			// until a matching pair is seen.
			long srcPostion = src.getPosition();
			// The assignments inside the loop condition update both locals on every attempt, so
			// the code after the loop always uses the last pair that validated.
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			// getBlockPosition turns the long position into an int offset inside the block, and
			// element i lives at offset + i, for example srcBlockAddr 4 and dstBlockAddr 0 make
			// i=2 read source offset 6 and add into destination offset 2.
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				dstBlock.addFloat(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only the positive part of each source element, since Math.max clamps negatives to zero,
	 * for example src [-3,2] onto dst [1,1] gives [1,3]; a NaN source value still passes through
	 * Math.max as NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				dstBlock.addFloat(dstBlockAddr + i, Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source element, since Math.min clamps positives to zero,
	 * for example src [-3,2] onto dst [1,1] gives [-2,1].
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				dstBlock.addFloat(dstBlockAddr + i, Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts the source from the destination by adding each negated element, for example src
	 * [1,-2] from dst [5,5] gives [4,7].
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				dstBlock.addFloat(dstBlockAddr + i, -srcBlock.readFloat(srcBlockAddr + i));
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source elements, for example src [-3,2] from dst [1,1] gives [1,-1],
	 * because -3 clamps to 0 before negation.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				dstBlock.addFloat(dstBlockAddr + i, -Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Negating Math.min(0, x) yields the magnitude of negative elements and zero otherwise, so src
	 * [-3,2] applied to dst [1,1] gives [4,1].
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				dstBlock.addFloat(dstBlockAddr + i, -Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values, and any later
	 * destination elements keep their old values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// copy the values
			for(int i=0;i<srcLen;i++){
				dstBlock.writeFloat(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares element by element and returns false at the first mismatch; the early returns still
	 * pass through the finally block, so the fence is released on every path.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try{

			// A size mismatch returns false before any cast, so two vectors of different sizes are
			// reported unequal even if they are not block vectors.
			if(source.size()!= destination.size()){
				return false;
			}

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// compare the values bit by bit
			for(int i=0;i<srcLen;i++){
				// floatToIntBits makes the comparison bitwise on the canonical form, so NaN
				// matches NaN, while 0.0f and -0.0f count as different.
				if(Float.floatToIntBits(srcBlock.readFloat(srcBlockAddr + i))!=Float.floatToIntBits(dstBlock.readFloat(dstBlockAddr + i))){
					return false;
				}
			}

			// equal
			return true;

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * The int, long and double variants always throw, because both sides of this binding hold
	 * float elements.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator){
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator){
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator){
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	/**
	 * Combines each destination element with the matching source element through the operator and
	 * stores the result back in the destination. Unlike the other operations, the first rejected
	 * block pair sends the whole call to slowApplyAsFloat rather than spinning here.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator){
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				// The slow path acquires its own fence while this method's fence is still held;
				// its finally releases the inner fence before this method's finally releases the
				// outer one.
				slowApplyAsFloat(source, destination, operator);
				return;
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// The slow path re-reads the source block as well, so the source pair already
			// validated here is discarded and acquired again.
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				slowApplyAsFloat(source, destination, operator);
				return;
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Performs the same work as applyAsFloat, but spins on volatile reads until each block and
	 * position pair validates, and only then runs the loop.
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator){
		Object fence = acquireFence();
		try{

			IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();

			// prevent OOB exceptions
			dst.checkIndex(0, srcLen);

			// Acquire source block
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)){
				while(!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()));
			}

			// Acquire destination block
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock,dstPostion)){
				while(!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
			}

			// compute addresses
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// perform the arithmetic operation
			for(int i=0;i<srcLen;i++){
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}

		}
		finally{
			if(fence!=null){
				releaseFence(fence);
			}
		}

	}
	
	/**
	 * The operator receives the current destination value first and the source value second, and
	 * its result overwrites the destination, for example with (a, b) -> a * b a destination 3 and
	 * source 2 become 6.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, BufferFloatVectorBlock srcBlock, int srcBlockAddr,
			ArrayFloatVector dstBlock, int dstBlockAddr) {
		dstBlock.writeFloat(dstBlockAddr + i, operator.applyAsFloat(dstBlock.readFloat(dstBlockAddr + i), srcBlock.readFloat(srcBlockAddr + i)));
	}

}
