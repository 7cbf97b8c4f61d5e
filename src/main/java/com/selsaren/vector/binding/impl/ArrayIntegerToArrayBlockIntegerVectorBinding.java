/*
 * Adds, subtracts, copies, compares or combines the int values of an ArrayIntegerVector into a run
 * of an int block held by a block-vector destination. Every method casts its two arguments and
 * calls checkIndex on the destination with the source length. It then reads the destination's
 * block and position as a pair, re-reading both through the volatile getters until
 * ABlockVector.validateBlock accepts them. Source index i is applied at block offset
 * getBlockPosition(position) + i. Among the operator variants only applyAsInt is supported; the
 * long, double and float ones throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Process to add, minus and copy the data from an ArrayIntegerVector source to an ArrayBlockIntegerVector.
 * Copy is semantically equivalent with an addition to 0.
 * 
 */
public  class ArrayIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#plus(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void plus(IVector sourceVector, IVector destVector) {

        // The source cast throws ClassCastException for anything but an ArrayIntegerVector. The
        // destination cast is unchecked in its type argument, so a block of another type only
        // fails when getBlock's result is assigned to an ArrayIntegerVector below.
        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        // The range starting at 0 with the source length goes to checkIndex before any block
        // access, so whatever the check does on a short destination happens before the first
        // write.
        dst.checkIndex(0, srcLen);

        // Block and position are taken as a pair. If validateBlock rejects them, the loop keeps
        // re-reading both through the volatile getters until a pair validates, with no pause and
        // no retry limit.
        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        // Offset of the first destination slot inside the block. Source index i maps to
        // dstBlockAddr + i, so with an offset of 8 a 3-element source touches slots 8, 9 and 10.
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        // addInt accumulates into the existing destination values rather than replacing them. An
        // empty source leaves the loop without touching the block.
        for (int i = 0; i < srcLen ; i++) {
                dstBlock.addInt(dstBlockAddr + i, srcArray[i] );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#plusPositiveValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void plusPositiveValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Negative source values contribute 0. For example, source {5, -3} adds 5 to the
                // first slot and 0 to the second.
                dstBlock.addInt(dstBlockAddr + i, Math.max(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#plusNegativeValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void plusNegativeValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Only negative values count here, so source {5, -3} adds 0 and then -3.
                dstBlock.addInt(dstBlockAddr + i, Math.min(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#minus(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void minus(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Negation is done in int, so Integer.MIN_VALUE negates to itself and is added as
                // is.
                dstBlock.addInt(dstBlockAddr + i, - srcArray[i] );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#minusPositiveValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void minusPositiveValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Only positive values are subtracted, so source {5, -3} adds -5 and then 0.
                dstBlock.addInt(dstBlockAddr + i, -Math.max(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#minusNegativeValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void minusNegativeValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // -Math.min(0, x) turns a negative value into its magnitude, so subtracting
                // negatives raises the destination. Source {5, -3} adds 0 and then 3, while
                // Integer.MIN_VALUE again stays unchanged after negation.
                dstBlock.addInt(dstBlockAddr + i, -Math.min(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#copyFrom(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void copyFrom(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // writeInt overwrites instead of accumulating. Only slots dstBlockAddr through
                // dstBlockAddr + srcLen - 1 change, and the rest of the block keeps its values.
                dstBlock.writeInt(dstBlockAddr + i, srcArray[i] );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#equals(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public boolean equals(IVector sourceVector, IVector destVector) {

	    // Sizes are compared before any cast, so vectors of different lengths return false even
	    // when their types do not match this binding.
	    if (sourceVector.size() != destVector.size()) {
                return false;
        }
        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {

                // Returns false at the first differing element. Two empty vectors skip the loop
                // and return true.
                if (srcArray[i] != dstBlock.readInt(dstBlockAddr + i))
                        return false;
        }

        return true;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.IVectorBinding#applyAsInt(com.selsaren.vector.IVector, com.selsaren.vector.IVector, java.util.function.IntBinaryOperator)
	 */
	@Override
	public void applyAsInt(IVector sourceVector, IVector destVector, IntBinaryOperator operator) {
        // Fast path: if the first block and position read already validates, the operator runs on
        // that pair directly. Otherwise the work goes to slowApplyAsInt.
        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        	// The whole call is redone from the casts onward, so checkIndex runs a second time on
        	// this path.
        	slowApplyAsInt(sourceVector, destVector, operator);
        	return;
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
            applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
        }
	}

	@Override
	public void applyAsLong(IVector sourceVector, IVector destVector, LongBinaryOperator operator) {
		// The message includes the runtime class name, so a subclass reports its own name.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector sourceVector, IVector destVector, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector sourceVector, IVector destVector, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slower version that waits until the destination block and position are consistent before applying the operator.
	 */
	protected void slowApplyAsInt(IVector sourceVector, IVector destVector, IntBinaryOperator operator) {
        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayIntegerVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // Unlike applyAsInt, this path does not hand over on a rejected pair; it spins here until
        // one validates.
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
            applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
        }

	}

	/**
	 * The current destination value is the operator's left argument and the source value its
	 * right, and the result is written back. With (a, b) -> a - b, destination 10 and source 4
	 * store 6, so the order matters for operators that are not commutative.
	 */
	protected static void applyOperation(int i, IntBinaryOperator operator, int[] srcArray, ArrayIntegerVector dstBlock, int dstBlockAddr) {
		dstBlock.writeInt(dstBlockAddr + i, operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i), srcArray[i]));
	}
}
