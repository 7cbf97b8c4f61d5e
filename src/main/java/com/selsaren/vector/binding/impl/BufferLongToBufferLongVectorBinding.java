/*
 * Applies element-wise long arithmetic, copying, comparison and caller-supplied long operators
 * from a source vector onto a destination vector, both treated as block vectors over
 * BufferLongVectorBlock. The operations share one sequence. Each takes a fence from the
 * superclass, checks that the destination covers the source length, and obtains a block and
 * position for each vector that ABlockVector.validateBlock accepts. It then turns each position
 * into an int offset inside its block and walks indices 0 to srcLen - 1, reading from the source
 * block and writing or adding into the destination block. applyAsLong tries one plain read and
 * falls back to slowApplyAsLong for the retrying acquisition; the int, double and float variants
 * always throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between two buffer-backed vectors. From (Vector&lt;long&gt;) to (Vector&lt;long&gt;).
 * <p>
 * The destination is checked against the length of the source during operations, else an exception is thrown.
 */
public class BufferLongToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index through addLong, so a
	 * source [3, -2] over a destination [10, 10] leaves [13, 8].
	 */
	@Override
	public void plus(IVector source, IVector destination){

		// The fence is taken before either vector is read and released in the finally block, so
		// every read and write below happens while it is held; a null fence is simply not
		// released.
		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			// These casts are unchecked, so a vector of another implementation fails here or at
			// the first typed use with ClassCastException, before any element is changed.
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			// Only the source length drives the loop, and checkIndex is relied on to reject a
			// destination shorter than srcLen; a longer destination is accepted and its elements
			// past srcLen are left untouched.
			dst.checkIndex(0, srcLen); // check right length

			// The block and position are first read with the plain getters. Only when
			// validateBlock rejects that pair does the loop switch to the volatile getters,
			// rereading both until they form an accepted pair, with no limit on the number of
			// retries.
			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					// Block and position are reread together on each pass, so the pair checked
					// next comes from the same round of reads.
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			// The destination goes through the same acquisition after the source, and its pair is
			// validated independently of the source pair.
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// getBlockPosition maps the vector's long position to the offset of its first element
			// inside its block; the int cast keeps only the low 32 bits, and element i is then
			// found at offset + i.
			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				// Index i addresses the same logical element in both vectors, each shifted by its
				// own start offset within its block.
				dstBlock.addLong(dstBlockAddr + i, srcBlock.readLong(srcBlockAddr + i));
			}

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source element: Math.max(0, v) turns negatives into 0,
	 * so source [3, -2] over [10, 10] gives [13, 10].
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination){

		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
			}

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part: Math.min(0, v) keeps negatives and turns positives into 0, so
	 * source [3, -2] over [10, 10] gives [10, 8].
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination){

		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
			}

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element by adding its negation, so source [3, -2] over [10, 10] gives
	 * [7, 12]. Negating Long.MIN_VALUE yields Long.MIN_VALUE, and in wrap-around arithmetic adding
	 * it gives the same result as subtracting it.
	 */
	@Override
	public void minus(IVector source, IVector destination){

		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				dstBlock.addLong(dstBlockAddr + i, -srcBlock.readLong(srcBlockAddr + i));
			}
		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source elements: -max(0, v) is -v for v > 0 and 0 otherwise, so
	 * source [3, -2] over [10, 10] gives [7, 10].
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination){

		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
			}
		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative source elements, which raises the destination: -min(0, v) is -v for
	 * v < 0 and 0 otherwise, so source [3, -2] over [10, 10] gives [10, 12].
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination){

		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
			}

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values, using writeLong
	 * instead of addLong; any later destination elements keep their values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {

		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				dstBlock.writeLong(dstBlockAddr + i, srcBlock.readLong(srcBlockAddr + i));
			}

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares element by element and returns false at the first differing index. Two vectors of
	 * length zero compare equal because the loop never runs.
	 */
	@Override
	public boolean equals(IVector source, IVector destination){

		Object fence = acquireFence();
		try {

			// Quick fails
			if(source.size() != destination.size()){
				// This size test runs before the casts and checkIndex, so vectors of unequal
				// length give false rather than an exception, whatever their types.
				return false;
			}

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				if(srcBlock.readLong(srcBlockAddr + i) != dstBlock.readLong(dstBlockAddr + i)){
					return false;
				}
			}
			// Reached only when all srcLen pairs matched.
			return true;

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * Always throws UnsupportedOperationException naming the runtime class; neither vector is
	 * read, and no fence is taken.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each destination element with operator(destination element, source element) through
	 * applyOperation.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {

		Object fence = acquireFence();
		try {
			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			// Unlike the other operations, a rejected plain read is not retried here. The whole
			// call is handed to slowApplyAsLong, which takes its own fence while this one is still
			// held, then repeats the casts and the length check.
			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				slowApplyAsLong(source, destination, operator);
				// Returning from inside try still runs finally, so this method's fence is released
				// after the slow path has released its own.
				return;
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// If the source pair was accepted but the destination pair is not, the source pair
			// read above is discarded, and the slow path reacquires both vectors from the start.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsLong(source, destination, operator);
				return;
			}

			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				// No element has been written before this loop, so falling back to the slow path
				// above never applies the operator twice to the same element.
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		// Always throws UnsupportedOperationException without reading either vector.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		// Always throws UnsupportedOperationException without reading either vector.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Implementation of {@link #applyAsLong(IVector, IVector, LongBinaryOperator)} that retries with volatile reads
	 * until the blocks are valid.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator){

		// Repeats the acquisition used by plus and the other operations: each pair is reread
		// through the volatile getters until validateBlock accepts it, so this method does not
		// return until both blocks have been accepted or an exception is thrown.
		Object fence = acquireFence();
		try {

			// Cast (source and destination must have the correct type)
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// Acquire the source vector
			int srcLen = src.size();
			dst.checkIndex(0, srcLen); // check right length

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// Acquire the destination vector
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Offsets are derived only after both pairs are settled, so they match the blocks used
			// in the loop.
			int srcBlockAddr = (int) ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = (int) ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < srcLen; i++){
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}

		}finally{
			if(fence != null){
				releaseFence(fence);
			}
		}
	}

	/**
	 * dstBlock[dstBlockAddr + i] = operator.applyAsLong(dstBlock[dstBlockAddr + i], srcBlock[srcBlockAddr + i])
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, BufferLongVectorBlock srcBlock, int srcBlockAddr, BufferLongVectorBlock dstBlock, int dstBlockAddr) {
		// The operator receives the destination value as its first argument and the source value
		// as its second, and its result replaces the destination value. With (a, b) -> a - b,
		// destination 10 and source 3, this writes 7.
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), srcBlock.readLong(srcBlockAddr + i)));
	}
}
