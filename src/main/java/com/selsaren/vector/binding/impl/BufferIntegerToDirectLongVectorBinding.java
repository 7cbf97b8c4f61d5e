/*
 * Adds, subtracts or copies each element of an int source vector into a long destination vector
 * held in raw memory. Every method follows the same path: take a fence token, cast both vectors,
 * read a matching block and position pair for each side, turn the destination into an absolute
 * address, and walk the elements. The walk handles four elements per pass and then finishes the
 * leftover elements one at a time. The finally block releases the token on every exit, including
 * early returns and exceptions. Source element i always pairs with the long at destination address
 * plus i * 8.
 */
package com.selsaren.vector.binding.impl;

import static java.lang.Math.max;
import static java.lang.Math.min;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding from a buffer-backed int vector (left, the source) to a direct long vector (right, the
 * destination). Every operation writes into the destination in place and leaves the source
 * unchanged.
 */
public class BufferIntegerToDirectLongVectorBinding extends AVectorBinding {

	/** {@inheritDoc} */
	@Override
	public void plus(IVector left, IVector right) {
		// The token is taken before anything is read, so the whole read-modify-write runs while it
		// is held.
		Object token = acquireFence();
		try {
			// Only the cast to IBlockVector is checked here. The block type arguments are erased,
			// so a vector with another block type fails later, when getBlock's result is assigned
			// to a typed local.
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			// The element count comes from the source alone, so the destination may be longer than
			// the source but must not be shorter.
			int size =  _source.size();

			// The range 0..size is checked against the destination before any memory is read or
			// written.
			_dest.checkIndex(0, size);

			// Block and position are read as a pair. They are used only if validateBlock accepts
			// them together, because a pair read from two separate fields may not match.
			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			// The plain getters are tried first. Only when that pair fails does the code switch to
			// the volatile getters, and it spins until validateBlock accepts a pair. No attempt
			// limit exists, so this waits for as long as validation keeps failing.
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			// Converts the source position to the int base that readInt takes. The base is
			// advanced by element index (i), not by bytes.
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// dstPos is a raw memory address, as the UNSAFE reads and writes below show. The 3 is
			// the shift for an 8-byte long.
			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			// Upper bound for the tail loop. Every write stays below it, so the count of longs
			// touched is tied to size.
			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			// Bound for the four-at-a-time loop. Each pass moves 32 bytes (four longs at offsets
			// 0, 8, 16 and 24), so this bound must leave room for a whole pass.
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			// Unrolled pass: i counts elements and dstPos counts bytes, so i grows by 4 while
			// dstPos grows by 32. For example, i = 4 reads source elements 4 to 7 and writes the
			// longs at start + 32 to start + 56.
			while(dstPos < maxUnroll) {
				// readInt's int result is widened to long before the addition, so the sum is done
				// in 64 bits. A sum past Long.MAX_VALUE wraps in two's complement.
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + srcBlock.readInt(srcBlockAddr + i));
				UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + srcBlock.readInt(srcBlockAddr + i + 1));
				UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + srcBlock.readInt(srcBlockAddr + i + 2));
				UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + srcBlock.readInt(srcBlockAddr + i + 3));
				dstPos += 32;
				i = i + 4;
			}

			// Tail loop: it picks up at the i and dstPos left by the unrolled loop and handles the
			// elements that do not fill a whole group of four.
			while(dstPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + srcBlock.readInt(srcBlockAddr + i));
				dstPos += 8;
				i = i + 1;
			}


		} finally {
			// Release happens only for a non-null token, so a null from acquireFence means there
			// is nothing to release.
			if(token != null) {
				releaseFence(token);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				// Negative source values add nothing. A source of -5 adds max(0, -5) = 0, while 7
				// adds 7, so a destination of 10 becomes 10 and 17 respectively.
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + max(0,srcBlock.readInt(srcBlockAddr + i)) );
				UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + max(0,srcBlock.readInt(srcBlockAddr + i + 1)) );
				UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + max(0,srcBlock.readInt(srcBlockAddr + i + 2)) );
				UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + max(0,srcBlock.readInt(srcBlockAddr + i + 3)) );
				dstPos += 32;
				i = i + 4;
			}

			while(dstPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + max(0,srcBlock.readInt(srcBlockAddr + i)) );
				dstPos += 8;
				i = i + 1;
			}
		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				// Only negative source values count. A source of 7 adds min(0, 7) = 0, while -5
				// adds -5, so a destination of 10 stays 10 or becomes 5.
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + min(0,srcBlock.readInt(srcBlockAddr + i)) );
				UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + min(0,srcBlock.readInt(srcBlockAddr + i + 1)) );
				UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + min(0,srcBlock.readInt(srcBlockAddr + i + 2)) );
				UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + min(0,srcBlock.readInt(srcBlockAddr + i + 3)) );
				dstPos += 32;
				i = i + 4;
			}

			while(dstPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + min(0,srcBlock.readInt(srcBlockAddr + i)) );
				dstPos += 8;
				i = i + 1;
			}
		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}


	/** {@inheritDoc} */
	@Override
	public void minus(IVector left, IVector right) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				// The int is widened before subtracting. A destination of 0 minus a source of
				// Integer.MIN_VALUE gives 2147483648L, which fits in the long with no int
				// overflow.
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - srcBlock.readInt(srcBlockAddr + i));
				UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - srcBlock.readInt(srcBlockAddr + i + 1));
				UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - srcBlock.readInt(srcBlockAddr + i + 2));
				UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - srcBlock.readInt(srcBlockAddr + i + 3));
				dstPos += 32;
				i = i + 4;
			}

			while(dstPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - srcBlock.readInt(srcBlockAddr + i));
				dstPos += 8;
				i = i + 1;
			}


		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				// Only positive source values are subtracted. With a destination of 10, a source
				// of 7 leaves 3, while -5 leaves 10 unchanged.
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - max(0,srcBlock.readInt(srcBlockAddr + i)) );
				UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - max(0,srcBlock.readInt(srcBlockAddr + i + 1)) );
				UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - max(0,srcBlock.readInt(srcBlockAddr + i + 2)) );
				UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - max(0,srcBlock.readInt(srcBlockAddr + i + 3)) );
				dstPos += 32;
				i = i + 4;
			}

			while(dstPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - max(0,srcBlock.readInt(srcBlockAddr + i)) );
				dstPos += 8;
				i = i + 1;
			}
		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				// Subtracting min(0, x) raises the destination by the size of each negative value.
				// A destination of 10 with a source of -5 becomes 15, and a source of 7 leaves it
				// at 10.
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - min(0,srcBlock.readInt(srcBlockAddr + i)) );
				UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - min(0,srcBlock.readInt(srcBlockAddr + i + 1)) );
				UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - min(0,srcBlock.readInt(srcBlockAddr + i + 2)) );
				UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - min(0,srcBlock.readInt(srcBlockAddr + i + 3)) );
				dstPos += 32;
				i = i + 4;
			}

			while(dstPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - min(0,srcBlock.readInt(srcBlockAddr + i)) );
				dstPos += 8;
				i = i + 1;
			}
		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				// The earlier destination values are never read; each long is overwritten with the
				// sign-extended int, so -1 becomes -1L, not 4294967295L.
				UNSAFE.putLong(dstPos, srcBlock.readInt(srcBlockAddr + i));
				UNSAFE.putLong(dstPos + 8, srcBlock.readInt(srcBlockAddr + i + 1));
				UNSAFE.putLong(dstPos + 16, srcBlock.readInt(srcBlockAddr + i + 2));
				UNSAFE.putLong(dstPos + 24, srcBlock.readInt(srcBlockAddr + i + 3));
				dstPos += 32;
				i = i + 4;
			}

			while(dstPos < maxPos) {
				UNSAFE.putLong(dstPos, srcBlock.readInt(srcBlockAddr + i));
				dstPos += 8;
				i = i + 1;
			}
		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}


	/** {@inheritDoc} */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Throws for any input. Among the apply methods here, only applyAsLong processes elements.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			// Unlike the other operations, this does not spin here. A failed plain read goes to
			// slowApplyAsLong, which starts over and retries with the volatile getters.
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				// The slow path takes a second token while this one is still held. The return
				// still runs this method's finally, so the inner token is released first and this
				// one second.
				slowApplyAsLong(left, right, operator);
				return;
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
				applyOperation(i+1, operator, srcBlock, srcBlockAddr, dstPos+8);
				applyOperation(i+2, operator, srcBlock, srcBlockAddr, dstPos+16);
				applyOperation(i+3, operator, srcBlock, srcBlockAddr, dstPos+24);

				dstPos += 32;
				i = i + 4;
			}

			// When the two bounds are equal, the unrolled loop has already reached maxPos.
			// doRemains would then exit at once, so this check only saves the call.
			if(maxPos != maxUnroll) {
				doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
			}
		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}


	/**
	 * Same steps as applyAsLong, except that it spins on validateBlock with the volatile getters
	 * instead of giving up. It is reached when the fast path's plain reads did not validate, and
	 * it can also be called directly.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object token = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> _source = (IBlockVector<BufferIntegerVectorBlock> )left;
			final IBlockVector<DirectLongVectorBlock> _dest = (IBlockVector<DirectLongVectorBlock> )right;

			int size =  _source.size();

			_dest.checkIndex(0, size);

			BufferIntegerVectorBlock srcBlock = _source.getBlock();
			long srcPostion = _source.getPosition();

			// The source and destination pairs are re-read from the start rather than reused from
			// the caller, so both come from this method's own reads.
			if(!ABlockVector.validateBlock(srcBlock,srcPostion)) {
				do {
					srcBlock = _source.getBlockVolatile();
					srcPostion = _source.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock,srcPostion));
			}

			DirectLongVectorBlock dstBlock = _dest.getBlock();
			long dstPostion = _dest.getPosition();

			if(!ABlockVector.validateBlock(dstBlock,dstPostion)) {
				do {
					dstBlock = _dest.getBlockVolatile();
					dstPostion = _dest.getPositionVolatile();
				} while(!ABlockVector.validateBlock(dstBlock,dstPostion));
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 3); // shift for long

			final long maxPos = getMaxPos(dstPos, size, 3); // shift for long
			final long maxUnroll = getMaxUnroll(dstPos, size, 3, 32 ); // shift for long;
			int i = 0;

			while(dstPos < maxUnroll) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
				applyOperation(i+1, operator, srcBlock, srcBlockAddr, dstPos+8);
				applyOperation(i+2, operator, srcBlock, srcBlockAddr, dstPos+16);
				applyOperation(i+3, operator, srcBlock, srcBlockAddr, dstPos+24);

				dstPos += 32;
				i = i + 4;
			}

			if(maxPos != maxUnroll) {
				doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
			}
		} finally {
			if(token != null) {
				releaseFence(token);
			}
		}
	}


	// Helpers

	protected static void applyOperation(int i,
			LongBinaryOperator operator,
			BufferIntegerVectorBlock srcAddr,
			int srcAddrPos,
			long dstPos) {
		// The operator gets the current destination long as its first argument and the widened
		// source int as its second. Its result replaces the destination, so a non-commutative
		// operator such as subtraction computes destination minus source.
		UNSAFE.putLong(dstPos, operator.applyAsLong(UNSAFE.getLong(dstPos), srcAddr.readInt(srcAddrPos + i)));
	}

	/**
	 * Applies the operator one long at a time from dstPos up to maxPos. i keeps counting source
	 * elements from where the unrolled loop stopped.
	 */
	protected static void doRemains(int i,
			LongBinaryOperator operator,
			BufferIntegerVectorBlock srcAddr,
			int srcAddrPos,
			long dstPos,
			long maxPos) {
		// dstPos and i are parameter copies, so advancing them here does not change the caller's
		// values. With three elements left, it makes three calls at dstPos, dstPos + 8 and dstPos
		// + 16.
		while(dstPos < maxPos) {
			applyOperation(i, operator, srcAddr, srcAddrPos, dstPos);
			dstPos += 8;
			i += 1;
		}
	}
}
