package com.selsaren.vector.impl;

import com.selsaren.index.impl.Bits;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IRandomAccessVector;

/**
 * A view over a range of a block that never moves, such as an array vector seen as a block: the
 * block and the position are fixed at construction. The block belongs to the Java heap, so
 * reference counting and collection have nothing to do.
 *
 * @param <B> the type of the block
 */
public abstract class AFixedBlockVector<B extends IBlock> extends AVector implements IBlockVector<B> {

	private static final long serialVersionUID = 1L;

	/** The block holding the elements. */
	protected final B block;

	/** The start of this vector in the block. */
	protected final int start;

	/** The size of this vector. */
	protected final int length;

	/** The packed position: the id of the block and the start. */
	protected final long position;

	/**
	 * @param block the block holding the elements
	 * @param start the start of this vector in the block
	 * @param length the size of this vector
	 */
	public AFixedBlockVector(final B block, final int start, final int length) {
		// The block, the start and the length never change, so this vector always covers one fixed
		// range.
		this.block = block;
		this.start = start;
		this.length = length;
		// The packed position is computed once, because nothing it depends on can change.
		this.position = Bits.pack(block.getId(), start);
	}

	/**
	 * @param block the block holding the elements
	 * @param start the start of the new vector in the block
	 * @param length the size of the new vector
	 * @return a vector of the same kind as this one over that range
	 */
	protected abstract IRandomAccessVector createVector(B block, int start, int length);

	@Override
	public B getBlock() {
		return block;
	}

	@Override
	public B getBlockVolatile() {
		// The block is final, so the volatile read is the same as the plain one.
		return block;
	}

	@Override
	public long getPosition() {
		return position;
	}

	@Override
	public long getPositionVolatile() {
		// The position is final, so the volatile read is the same as the plain one.
		return position;
	}

	@Override
	public int size() {
		return length;
	}

	@Override
	public int getComponentType() {
		return block.getComponentType();
	}

	@Override
	public int getBindingId() {
		// The binding id comes from the block class, so bindings are chosen by the storage rather
		// than by the view.
		return block.getBlockBindingId();
	}

	@Override
	public Object read(final int index) {
		// The index is checked against this vector before it is offset, so a wrong index cannot
		// reach elements of the block that lie outside this range.
		checkIndex(index);
		return block.read(start + index);
	}

	@Override
	public void write(final int index, final Object value) {
		checkIndex(index);
		block.write(start + index, value);
	}

	@Override
	public double readDouble(final int index) {
		checkIndex(index);
		return block.readDouble(start + index);
	}

	@Override
	public float readFloat(final int index) {
		checkIndex(index);
		return block.readFloat(start + index);
	}

	@Override
	public long readLong(final int index) {
		checkIndex(index);
		return block.readLong(start + index);
	}

	@Override
	public int readInt(final int index) {
		checkIndex(index);
		return block.readInt(start + index);
	}

	@Override
	public void writeDouble(final int index, final double value) {
		checkIndex(index);
		block.writeDouble(start + index, value);
	}

	@Override
	public void writeFloat(final int index, final float value) {
		checkIndex(index);
		block.writeFloat(start + index, value);
	}

	@Override
	public void writeLong(final int index, final long value) {
		checkIndex(index);
		block.writeLong(start + index, value);
	}

	@Override
	public void writeInt(final int index, final int value) {
		checkIndex(index);
		block.writeInt(start + index, value);
	}

	@Override
	public void copyTo(final double[] dst) {
		// An array shorter than the vector receives only the leading elements; a longer one is
		// refused.
		checkIndex(0, dst.length);
		// The transfer starts at this vector's start in the block and copies dst.length elements.
		block.transfer(start, dst);
	}

	@Override
	public void copyTo(final float[] dst) {
		checkIndex(0, dst.length);
		block.transfer(start, dst);
	}

	@Override
	public void copyTo(final long[] dst) {
		checkIndex(0, dst.length);
		block.transfer(start, dst);
	}

	@Override
	public void copyTo(final int[] dst) {
		checkIndex(0, dst.length);
		block.transfer(start, dst);
	}

	@Override
	public void copyFrom(final double[] src) {
		checkIndex(0, src.length);
		// Only src.length elements are written, so the rest of the range keeps its values.
		block.write(start, src);
	}

	@Override
	public void copyFrom(final float[] src) {
		checkIndex(0, src.length);
		block.write(start, src);
	}

	@Override
	public void copyFrom(final long[] src) {
		checkIndex(0, src.length);
		block.write(start, src);
	}

	@Override
	public void copyFrom(final int[] src) {
		checkIndex(0, src.length);
		block.write(start, src);
	}

	@Override
	public void scale(final double v) {
		// Only the range of this vector is scaled, even when the block is shared with other
		// vectors.
		block.scale(start, length, v);
	}

	@Override
	public void scale(final float v) {
		block.scale(start, length, v);
	}

	@Override
	public void scale(final long v) {
		block.scale(start, length, v);
	}

	@Override
	public void scale(final int v) {
		block.scale(start, length, v);
	}

	@Override
	public int hashCode() {
		// This hash matches AVector.hashCode for the blocks whose range hash follows
		// java.util.Arrays.
		return block.hashCode(start, length);
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// k must lie between 0 and the size.
		checkIndex(0, k);
		if (k == 0) {
			// A k of 0 returns an empty vector without calling the block.
			return EmptyVector.emptyVector(getComponentType());
		}
		return block.topK(start, length, k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		checkIndex(0, k);
		if (k == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}
		return block.bottomK(start, length, k);
	}

	@Override
	public int[] topKIndices(final int k) {
		checkIndex(0, k);
		// Unlike topK, a k of 0 is passed on to the block as it is.
		return block.topKIndices(start, length, k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		checkIndex(0, k);
		return block.bottomKIndices(start, length, k);
	}

	@Override
	public double quantileDouble(final double r) {
		return block.quantileDouble(start, length, r);
	}

	@Override
	public float quantileFloat(final double r) {
		return block.quantileFloat(start, length, r);
	}

	@Override
	public long quantileLong(final double r) {
		return block.quantileLong(start, length, r);
	}

	@Override
	public int quantileInt(final double r) {
		return block.quantileInt(start, length, r);
	}

	@Override
	public int quantileIndex(final double r) {
		return block.quantileIndex(start, length, r);
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// A length of 0 returns an empty vector before the range check, so start is not checked in
		// that case.
		if (length == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}
		checkIndex(start, length);
		// The start is relative to this vector and is offset into the block, so views of views
		// stay in the same block.
		return createVector(block, this.start + start, length);
	}

	/**
	 * The block belongs to the Java heap: reference counting has no effect on this vector.
	 */
	@Override
	public void acquireReference() {
		// No-op
	}

	@Override
	public void releaseReference() {
		// No-op
	}

	@Override
	public void collect() {
		// No-op: the block never moves.
	}

	/**
	 * The statistic of the block is the only child, so that vectors sharing a block can be
	 * counted once.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Only the block is reported, so vectors sharing a block can be counted once.
		return new MemoryStatisticBuilder().withCreatorClass(getClass()).withChild(block.getMemoryStatistic()).build();
	}

}
