package com.selsaren.vector.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.pool.impl.NamedThread;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IRandomAccessVector;

import java.io.ObjectStreamException;

/**
 * Class which defines primitive functionalities for all Vectors backed by Blocks. The block
 * holding the vector can be replaced concurrently (e.g. when it is reallocated). Thus every
 * access first checks that the vector position still refers to the current block and, if not,
 * falls back to volatile reads of the block and position until they are consistent. A Vector
 * is reference counted (see {@link #acquireReference()} and {@link #releaseReference()}).
 *
 * Once the last reference is released, the block is replaced by a tomb stone, and any further
 * access to the block raises a DiscardedEpochException.
 *
 * @param <B>
 *            Block type that is holding this Vector. It has to implements the
 *            {@link IBlock} interface.
 *
 */
public abstract class ABlockVector<B extends IBlock> extends AVector implements IBlockVector<B> {
	private static final long serialVersionUID = 1L;

	/**
	 * Block holding the data of this vector, replaced by the tomb stone block once the vector
	 * is released.
	 */
	protected IBlock block;

	/**
	 * Current position pointer long, packing the block id and the vector start position in
	 * that block.
	 */
	protected long position;

	/**
	 * Size of the vector. Vectors cannot grow once they are constructed, size
	 * can be less than the underlying block size.
	 */
	protected final int length;

	/*****************************************
	 * Vector state field offsets
	 *****************************************/

	/**
	 * Offset of the field for block pointer of this Vector. It is used to perform volatile
	 * operations on the field.
	 */
	protected static final long BLOCK_FIELD_OFFSET = UnsafeUtil.getFieldOffset(ABlockVector.class, "block");

	/**
	 * Offset of the field for current position of the vector within its block.
	 * This offset is necessary to ensure thread-safe vector update.
	 */
	protected static final long POSITION_FIELD_OFFSET = UnsafeUtil.getFieldOffset(ABlockVector.class, "position");

	/*****************************************
	 * Reference count field offset
	 *****************************************/

	/**
	 * Reference count of the vector state. This reference count can be
	 * incremented and decremented by many holders of the same instance
	 * of vector, it needs to be atomic.
	 */
	protected volatile int refCount;

	/**
	 * Offset of the field that keeps track of this vector reference count.
	 * This offset is necessary to ensure thread-safety during reference counts updates.
	 */
	protected static final long valueOffset = UnsafeUtil.getFieldOffset(ABlockVector.class, "refCount");

	/**
	 * The global scope vector constructor.
	 *
	 * @param block
	 *            Block containing the actual vector.
	 * @param position
	 *            Position of the current vector in block.
	 * @param length
	 *            Size of the vector.
	 */
	public ABlockVector(final B block, final int position, final int length) {
		this.block = block;
		this.length = length;
		// The block id is packed beside the start offset so that readers can detect a position
		// that belongs to a different block than the one they read.
		this.position = Bits.pack(block.getId(), position);
	}

	/**
	 * Warning : This method is lock free, even though the position can be randomly changed by
	 * another thread and return a different one !
	 *
	 * @return the position of this vector in its block.
	 */
	@Override
	public long getPosition() {
		return position;
	}

	/**
	 * Warning : This method is lock free, even though the position can be randomly changed by
	 * another thread and return a different one !
	 *
	 * @return the position of this vector in its block with volatile semantic.
	 */
	@Override
	public long getPositionVolatile() {
		return UnsafeUtil.getLongVolatile(this, POSITION_FIELD_OFFSET);
	}

	/**
	 * Warning : This method is lock free, even though the block can be randomly changed by
	 * another thread and return a different one !
	 * 
	 * @return the block containing this vector.
	 */
	@Override
	public B getBlock() {
		// Marks that the caller reads block memory, which must stay valid while the fence is held.
		ActiveCollector.needsFencing(true);
		// A released vector keeps the tomb stone forever, so every access after the last release
		// fails here instead of reading freed memory.
		if (block instanceof TombStoneBlock) {
			throw new DiscardedEpochException("This epoch has been garbage collected");
		}
		return (B) block;
	}

	@Override
	public void acquireReference() {
		UnsafeUtil.getAndAddInt(this, valueOffset, 1);
	}

	@Override
	public void releaseReference() {
		// getAndAddInt returns the count before the decrement, so next is the count this call
		// leaves behind; exactly one caller sees it reach 0.
		final int prev = UnsafeUtil.getAndAddInt(this, valueOffset, -1);
		final int next = prev - 1;
		// Only the caller that drops the count from 1 to 0 swaps in the tomb stone and releases
		// the block, so the block is released once even when many holders release at the same
		// time.
		if (next == 0) {
			final IBlock oldBlock;
			// The swap happens under the same monitor that collect uses, so a reallocation cannot
			// install a fresh block after the tomb stone has been set, and the tomb stone cannot
			// overwrite a block while a reallocation is in progress.
			synchronized (this) {
				oldBlock = this.block;
				this.block = TombStoneBlock.INSTANCE;
			}
			// The old block is released outside the monitor, using the fixed length; the tomb
			// stone itself is never released.
			oldBlock.release(size());
		} else if (next < 0) {
			throw new IllegalStateException("Releasing a vector that is never acquired!");
		}
	}

	@Override
	public void collect() {
		// The first check runs without the lock to keep the common case cheap when the block does
		// not need reallocation.
		final IBlock blockBeforeSync = getBlockOrTombStoneVolatile();

		if (!blockBeforeSync.isDead() && blockBeforeSync.isMostlyGarbage()) {
			synchronized (this) {
				// The block is read again under the monitor because releaseReference or another
				// collect may have replaced it between the unlocked check and acquiring the lock.
				final IBlock blockAfterSync = this.block;

				// The checks are repeated on the block seen under the lock; a tomb stone or
				// already reallocated block is skipped here when it reports itself dead or not
				// mostly garbage.
				if (!blockAfterSync.isDead() && blockAfterSync.isMostlyGarbage()) {
					Chunks.allocator()
							// get the vector allocator for the current block
							// to realocate upon.
							.getVectorAllocator(blockAfterSync.getAllocationSettings())
							// reallocate the vector
							.reallocateVector(this);
				}
			}
		}

	}

	/**
	 * Warning : This method is lock free, the block is read with volatile semantic !
	 * 
	 * @return the block containing this vector.
	 */
	@Override
	public B getBlockVolatile() {
		ActiveCollector.needsFencing(true);
		final IBlock volatileBlock = getBlockOrTombStoneVolatile();
		if (volatileBlock instanceof TombStoneBlock) {
			throw new DiscardedEpochException("This epoch has been garbage collected");
		}
		return (B) volatileBlock;
	}

	/**
	 * Warning : This method is lock free, the block is read with volatile semantic !
	 *
	 * @return the tomb stone block containing this vector if this vector has been deleted or the
	 *         block otherwise.
	 */
	protected IBlock getBlockOrTombStoneVolatile() {
		return (IBlock) UnsafeUtil.getObjectVolatile(this, BLOCK_FIELD_OFFSET);
	}

	/**
	 * Set the new position of the vector in its block with volatile semantic.
	 *
	 * @param pos
	 *            the new packed position.
	 */
	public void setPositionVolatile(final long pos) {
		UnsafeUtil.putLongVolatile(this, POSITION_FIELD_OFFSET, pos);
	}

	/**
	 * Set the new block of this vector with volatile semantic.
	 *
	 * @param block
	 *            the new block.
	 */
	public void setBlockVolatile(B block) {
		UnsafeUtil.putObjectVolatile(this, BLOCK_FIELD_OFFSET, block);
	}

	@Override
	public int size() {
		return this.length;
	}

	@Override
	public int getComponentType() {
		return this.block.getComponentType();
	}

	@Override
	public int getBindingId() {
		return this.block.getBlockBindingId();
	}

	/**
	 * Check if a vector position refers to a block.
	 *
	 * @param block
	 *            Block to validate.
	 * @param position
	 *            Packed vector position.
	 * @return true if the block id matches the one in the position.
	 */
	public static boolean validateBlock(final IBlock block, final long position) {
		// A block and position read separately are consistent only when the block id packed into
		// the position equals the id of the block, so this is the check used by every slow path.
		final int bid = block.getId();
		// The upper packed part is the block id and the lower part, read by getBlockPosition, is
		// the start offset within the block.
		final int bid2 = (int) Bits.unpack1(position);
		return bid == bid2;
	}

	/**
	 * Get the start position of the vector in its block.
	 *
	 * @param vectorPosition
	 *            Vector position encoded in an long.
	 * @return Start position within the block.
	 */
	public static int getBlockPosition(final long vectorPosition) {
		return (int) Bits.unpack2(vectorPosition);
	}

	@SuppressWarnings("unchecked")
	public void update(ABlockVector<B> v) {
		// The block is published before the position, so a reader that sees the new position and
		// an older block fails the id check and retries instead of using a mismatched pair.
		B vBlock;
		long vPos;
		do {
			vBlock = v.getBlockVolatile();
			vPos = v.getPositionVolatile();
		} while (!validateBlock(vBlock, vPos));
		setBlockVolatile(vBlock);
		// The position is repacked with the id of the block read from v, so the pair stored here
		// passes validateBlock.
		setPositionVolatile(Bits.pack(vBlock.getId(), Bits.unpack2(vPos)));
	}

	@Override
	public void write(final int index, final Object value) {
		// The fence is taken before the block is read, so the block cannot be freed while this
		// write is in progress, including the slow path.
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			// A plain read of the position; it may belong to a newer or older block than the one
			// just read, which the id comparison below detects.
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			// An id mismatch means a reallocation happened between the two reads; the slow path
			// rereads both fields with volatile semantics.
			if (id != posId) {
				slowWrite(index, value);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			// The element is at the vector start offset in the block plus the index; for example a
			// start of 100 and an index of 3 write block slot 103.
			block.write(p + index, value);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowWrite(final int index, final Object value) {
		B block;
		long pos;
		// The block and position are reread until they agree, because a reallocation may publish
		// them one at a time. The loop has no bound and relies on reallocation finishing.
		do {
			// getBlockVolatile throws DiscardedEpochException when the vector has been released,
			// which also ends this loop.
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.write(p + index, value);
	}

	@Override
	public Object read(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowRead(index);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.read(p + index);
		} finally {
			releaseFence(fence);
		}

	}

	private Object slowRead(final int index) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.read(p + index);
	}

	@Override
	public double readDouble(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowReadDouble(index);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.readDouble(p + index);
		} finally {
			releaseFence(fence);
		}

	}

	private double slowReadDouble(final int index) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.readDouble(p + index);
	}

	@Override
	public void writeDouble(final int index, final double value) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteDouble(index, value);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.writeDouble(p + index, value);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowWriteDouble(final int index, final double value) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.writeDouble(p + index, value);
	}

	@Override
	public void copyTo(final double[] dst) {
		final Object fence = acquireFence();
		try {
			// Checks that the whole array length fits inside the vector; the transfer then starts
			// at the vector start offset.
			checkIndex(0, dst.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowTransferDouble(dst);
				return;

			}
			final int p = (int) Bits.unpack2(pos);
			// The block copies dst.length values starting at p into the array.
			block.transfer(p, dst);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowTransferDouble(final double[] dst) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.transfer(p, dst);

	}

	@Override
	public void copyFrom(final double[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteDouble(src);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			// The block writes src.length values starting at p.
			block.write(p, src);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowWriteDouble(final double[] src) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.write(p, src);

	}

	@Override
	public float readFloat(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowReadFloat(index);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.readFloat(p + index);
		} finally {
			releaseFence(fence);
		}

	}

	private float slowReadFloat(final int index) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.readFloat(p + index);
	}

	@Override
	public void writeFloat(final int index, final float value) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteFloat(index, value);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.writeFloat(p + index, value);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowWriteFloat(final int index, final float value) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.writeFloat(p + index, value);
	}

	@Override
	public void copyTo(final float[] dst) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, dst.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowTransferFloat(dst);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.transfer(p, dst);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowTransferFloat(final float[] dst) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.transfer(p, dst);
	}

	@Override
	public void copyFrom(final float[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteFloat(src);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.write(p, src);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowWriteFloat(final float[] src) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.write(p, src);
	}

	@Override
	public long readLong(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowReadLong(index);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.readLong(p + index);
		} finally {
			releaseFence(fence);
		}

	}

	private long slowReadLong(final int index) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.readLong(p + index);
	}

	@Override
	public void writeLong(final int index, final long value) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteLong(index, value);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.writeLong(p + index, value);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowWriteLong(final int index, final long value) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.writeLong(p + index, value);
	}

	@Override
	public void copyTo(final long[] dst) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, dst.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowTransferLong(dst);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.transfer(p, dst);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowTransferLong(final long[] dst) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.transfer(p, dst);

	}

	@Override
	public void copyFrom(final long[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteLong(src);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.write(p, src);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowWriteLong(final long[] src) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.write(p, src);
	}

	@Override
	public int readInt(final int index) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowReadInt(index);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.readInt(p + index);
		} finally {
			releaseFence(fence);
		}

	}

	private int slowReadInt(final int index) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.readInt(p + index);
	}

	@Override
	public void writeInt(final int index, final int value) {
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteInt(index, value);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.writeInt(p + index, value);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowWriteInt(final int index, final int value) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.writeInt(p + index, value);
	}

	@Override
	public void copyTo(final int[] dst) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, dst.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowTransferInt(dst);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.transfer(p, dst);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowTransferInt(final int[] dst) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.transfer(p, dst);
	}

	@Override
	public void copyFrom(final int[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block = this.getBlock();
			final long pos = this.position;

			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowWriteInt(src);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.write(p, src);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowWriteInt(final int[] src) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.write(p, src);
	}

	@Override
	public void scale(final double v) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowScale(v);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			// Scaling covers the whole vector, from p for length values, with no index check
			// needed.
			block.scale(p, this.length, v);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowScale(final double v) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.scale(p, this.length, v);

	}

	@Override
	public void scale(final float v) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowScale(v);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.scale(p, this.length, v);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowScale(final float v) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));

		final int p = (int) Bits.unpack2(pos);
		block.scale(p, this.length, v);

	}

	@Override
	public void scale(final long v) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowScale(v);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.scale(p, this.length, v);
		} finally {
			releaseFence(fence);
		}
	}

	private void slowScale(final long v) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.scale(p, this.length, v);

	}

	@Override
	public void scale(final int v) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				slowScale(v);
				return;
			}
			final int p = (int) Bits.unpack2(pos);
			block.scale(p, this.length, v);
		} finally {
			releaseFence(fence);
		}

	}

	private void slowScale(final int v) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		block.scale(p, this.length, v);
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// Validates k against the vector size before the fence is taken, so an invalid k throws
		// without touching the block.
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			// k == 0 returns an empty vector of the same component type and never reads the block.
			if (k == 0) {
				return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
			}
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowTopK(k);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.topK(p, this.length, k);
		} finally {
			releaseFence(fence);
		}
	}

	private IPrimitiveIterator slowTopK(final int k) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.topK(p, this.length, k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			if (k == 0) {
				return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
			}
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);
			if (id != posId) {
				return slowMinK(k);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.bottomK(p, this.length, k);
		} finally {
			releaseFence(fence);
		}
	}

	private IPrimitiveIterator slowMinK(final int k) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.bottomK(p, this.length, k);
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		final Object fence = acquireFence();
		try {
			// An empty sub vector is returned before the bounds check, so a zero length is
			// accepted for any start.
			if (length == 0) {
				return EmptyVector.emptyVector(this.getComponentType());
			}
			checkIndex(start, length);
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowSubVector(start, length);
			}

			final int p = (int) Bits.unpack2(pos);
			// The sub vector shares this block at an offset shifted by start. Its position is
			// packed from the block read here, so a later reallocation of this vector does not
			// move it.
			return createVector(block, p + start, length);
		} finally {
			releaseFence(fence);
		}
	}

	private IRandomAccessVector slowSubVector(final int start, final int length) {
		// Unreachable from subVector, which already returned for a zero length; it keeps this
		// method correct on its own.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		}
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return createVector(block, p + start, length);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// This returns a view over the same block rather than a copy.
		return subVector(0, size());
	}

	@Override
	public int hashCode() {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);
			if (id != posId) {
				return slowHashCode();
			}
			final int p = (int) Bits.unpack2(pos);
			return block.hashCode(p, this.length);
		} finally {
			releaseFence(fence);
		}
	}

	private int slowHashCode() {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);

		return block.hashCode(p, this.length);
	}

	/**
	 * Specific creation method for the different Vector implementations.
	 *
	 * @param block
	 *            New vector block.
	 * @param position
	 *            New vector start position in the block.
	 * @param length
	 *            New vector length.
	 * @return New vector with the same implementation as this one, but from the
	 *         sub-portion previously described.
	 */
	protected abstract IRandomAccessVector createVector(final B block, final int position, final int length);

	@Override
	public int[] topKIndices(final int k) {
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			if (k == 0) {
				// A fresh empty array is returned for k == 0 without reading the block.
				return new int[] {};
			}
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowTopKIndices(k);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.topKIndices(p, this.length, k);
		} finally {
			releaseFence(fence);
		}
	}

	private int[] slowTopKIndices(final int k) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.topKIndices(p, this.length, k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		checkIndex(0, k);
		final Object fence = acquireFence();
		try {
			if (k == 0) {
				return new int[] {};
			}
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowBottomKIndices(k);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.bottomKIndices(p, this.length, k);
		} finally {
			releaseFence(fence);
		}

	}

	private int[] slowBottomKIndices(final int k) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.bottomKIndices(p, this.length, k);
	}

	@Override
	public int sumInt() {
		final Object fence = acquireFence();
		try {
			B block = this.getBlock();
			long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			// The sums use a single retry loop inline instead of a separate slow method, so block
			// and pos are not final here.
			if (id != posId) {
				do {
					block = this.getBlockVolatile();
					pos = this.getPositionVolatile();
				} while (!validateBlock(block, pos));
			}
			final int p = (int) Bits.unpack2(pos);
			int sum = 0;
			// The sum is accumulated in the result type and can overflow silently for int and
			// long; an empty vector sums to 0.
			for (int i = 0; i < this.length; i++) {
				sum += block.readInt(p + i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public long sumLong() {
		final Object fence = acquireFence();
		try {
			B block = this.getBlock();
			long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				do {
					block = this.getBlockVolatile();
					pos = this.getPositionVolatile();
				} while (!validateBlock(block, pos));
			}
			final int p = (int) Bits.unpack2(pos);
			long sum = 0L;
			for (int i = 0; i < this.length; i++) {
				sum += block.readLong(p + i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public float sumFloat() {
		final Object fence = acquireFence();
		try {
			B block = this.getBlock();
			long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				do {
					block = this.getBlockVolatile();
					pos = this.getPositionVolatile();
				} while (!validateBlock(block, pos));
			}
			final int p = (int) Bits.unpack2(pos);
			float sum = 0.0f;
			for (int i = 0; i < this.length; i++) {
				sum += block.readFloat(p + i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public double sumDouble() {
		final Object fence = acquireFence();
		try {
			B block = this.getBlock();
			long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				do {
					block = this.getBlockVolatile();
					pos = this.getPositionVolatile();
				} while (!validateBlock(block, pos));
			}
			final int p = (int) Bits.unpack2(pos);
			double sum = 0.0d;
			for (int i = 0; i < this.length; i++) {
				sum += block.readDouble(p + i);
			}
			return sum;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public double variance() {
		final Object fence = acquireFence();
		try {
			B block = this.getBlock();
			long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				do {
					block = this.getBlockVolatile();
					pos = this.getPositionVolatile();
				} while (!validateBlock(block, pos));
			}
			final int p = (int) Bits.unpack2(pos);
			// Variance is computed as the mean of squares minus the square of the mean. For values
			// 1, 2 and 3, that is 14 / 3 - 2 * 2 = 2 / 3. A zero length divides by zero.
			double average = this.average();
			return this.squaredEuclideanDistance(block, p) / this.length - average * average;
		} finally {
			releaseFence(fence);
		}
	}

	/**
	 * Get the squared euclidean norm of this vector, i.e. the sum of the squares of its values.
	 *
	 * @param block
	 *            Block containing the vector.
	 * @param pos
	 *            Position in the block of this vector sub-part.
	 * @return The current squared euclidean norm of this vector.
	 */
	protected abstract double squaredEuclideanDistance(final B block, final int pos);

	@Override
	public int quantileInt(final double r) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowQuantileInt(r);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.quantileInt(p, this.length, r);
		} finally {
			releaseFence(fence);
		}
	}

	private int slowQuantileInt(final double r) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.quantileInt(p, this.length, r);
	}

	@Override
	public long quantileLong(final double r) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowQuantileLong(r);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.quantileLong(p, this.length, r);
		} finally {
			releaseFence(fence);
		}
	}

	private long slowQuantileLong(final double r) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.quantileLong(p, this.length, r);
	}

	@Override
	public float quantileFloat(final double r) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowQuantileFloat(r);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.quantileFloat(p, this.length, r);
		} finally {
			releaseFence(fence);
		}
	}

	private float slowQuantileFloat(final double r) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.quantileFloat(p, this.length, r);
	}

	@Override
	public double quantileDouble(final double r) {
		final Object fence = acquireFence();
		try {
			final B block = this.getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowQuantileDouble(r);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.quantileDouble(p, this.length, r);
		} finally {
			releaseFence(fence);
		}
	}

	private double slowQuantileDouble(final double r) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.quantileDouble(p, this.length, r);
	}

	@Override
	public int quantileIndex(final double r) {
		final Object fence = acquireFence();
		try {
			B block = this.getBlock();
			long pos = this.position;
			final int id = block.getId();
			final int posId = (int) Bits.unpack1(pos);

			if (id != posId) {
				return slowQuantileIndex(r);
			}
			final int p = (int) Bits.unpack2(pos);
			return block.quantileIndex(p, this.length, r);
		} finally {
			releaseFence(fence);
		}
	}

	private int slowQuantileIndex(final double r) {
		B block;
		long pos;
		do {
			block = this.getBlockVolatile();
			pos = this.getPositionVolatile();
		} while (!validateBlock(block, pos));
		final int p = (int) Bits.unpack2(pos);
		return block.quantileIndex(p, this.length, r);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The reported off-heap footprint is the size of length elements of the component type.
		// The block statistic is attached as a child and is read from the plain field, which may
		// be the tomb stone.
		return ((IMemoryStatisticBuilder) new MemoryStatisticBuilder()
				.withCreatorClass(this.getClass())
				.withAttribute(
						"vectorOffHeapFootPrint",
						AMemoryStatistic.arrayDirectFootPrint(this.getComponentType(), this.length)
						))
				.withChild(this.block.getMemoryStatistic())
				.build();
	}


	/**
	 * Implement java serialization specification. The default implementation is to replace the
	 * vector by its underlying on heap clone, which removes any reference to the owning block.
	 *
	 * @return The vector replacement object.
	 * @throws ObjectStreamException
	 */
	protected Object writeReplace() throws ObjectStreamException {
		// Serialization writes an on-heap copy, so the block and its off-heap memory are not
		// serialized.
		return cloneOnHeap();
	}

	@Override
	public String toString(final int maxPrintNumber) {
		// toString uses the fast fence pair of the collector instead of acquireFence.
		final Object f = ActiveCollector.acquireFastFence();
		try {
			return super.toString(maxPrintNumber);
		} finally {
			ActiveCollector.releaseFastFence(f);
		}
	}

	/**
	 * Acquire a fence to access values from this vector. If the current thread is a
	 * {@link NamedThread} that already holds a local fence, this call is a no-op, otherwise it
	 * acquires a new fence (and registers it as the local fence of a {@link NamedThread}).
	 *
	 * @return the fence acquired, null if no fence has been acquired.
	 */
	protected Object acquireFence() {
		// Fences nest per NamedThread. Only the outermost call acquires a fence and records it on
		// the thread; nested calls get null, and their release then does nothing.
		final Thread t = Thread.currentThread();
		if (t instanceof NamedThread) {
			final NamedThread ft = (NamedThread) t;
			final Object currentFence = ft.getLocalFence();
			if (currentFence != null) {
				return null;
			}
			final Object newFence = ActiveCollector.INSTANCE.acquireFence();
			ft.setLocalFence(newFence);
			return newFence;
		}
		// Other threads get a new fence on every call and must release each one.
		return ActiveCollector.INSTANCE.acquireFence();
	}

	/**
	 * Release the fence to access values from this vector, clearing the local fence of a
	 * {@link NamedThread} if needed.
	 *
	 * @param fence
	 *            the fence to release, if null this is a no-op.
	 */
	protected void releaseFence(final Object fence) {
		// Only the call that acquired the fence releases it. A null fence comes from a nested call
		// on a NamedThread, whose outer call still owns the fence.
		if (fence != null) {
			final Thread t = Thread.currentThread();
			if (t instanceof NamedThread) {
				final NamedThread ft = (NamedThread) t;
				assert (ft.getLocalFence() == fence) : "Trying to fast release a fence that is not the one of the local thread! "
						+ ft.getLocalFence() + " - " + fence;
				// The thread-local fence is cleared before the collector release, so a later
				// acquire on this thread takes a new fence.
				ft.setLocalFence(null);
			}
			ActiveCollector.INSTANCE.releaseFence(fence);
		} else {
			assert ((Thread.currentThread()) instanceof NamedThread) && ((NamedThread) Thread.currentThread())
					.getLocalFence() != null : "An unexpected part of the code released the fence while it was still needed!";
		}
	}
}
