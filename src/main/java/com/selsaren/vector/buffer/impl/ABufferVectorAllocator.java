package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.selsaren.vector.impl.ABlockVectorAllocator;
import com.selsaren.vector.impl.DoubleBlockVector;
import com.selsaren.vector.impl.FloatBlockVector;
import com.selsaren.vector.impl.IntegerBlockVector;
import com.selsaren.vector.impl.LongBlockVector;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * Allocator for blocks that are buffers.
 *
 *
 * @param <Buf> The buffer type.
 */
public abstract class ABufferVectorAllocator<Buf extends Buffer> extends ABlockVectorAllocator<ABufferVectorBlock<Buf>> {

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the allocation settings.
	 */
	public ABufferVectorAllocator(IAllocationSettings allocationSettings) {
		super(allocationSettings);
	}

	/**
	 * Allocate a new block.
	 *
	 * @return the buffer vector block.
	 */
	@Override
	protected ABufferVectorBlock<Buf> allocateBlock() {
		// Every block starts as a byte buffer of the configured block size in bytes from the
		// shared chunk allocator. The subclass then views it as a typed buffer, so a block holds
		// that byte size divided by the element width.
		return toBuffer(Chunks.allocator().getBufferAllocator().allocateByteBuffer(IBlock.getBlockSizeInBytes(allocationSettings)));
	}

	/**
	 * Transforms a byte buffer into a primitive buffer.
	 *
	 * @param byteBuffer the byte buffer to convert.
	 * @return the buffer vector block.
	 */
	protected abstract ABufferVectorBlock<Buf> toBuffer(ByteBuffer byteBuffer);

	/**
	 * Allocator to allocate a {@link DoubleBlockVector} and {@link BufferDoubleVectorBlock}.
	 *
	 *
	 */
	public static class BufferDoubleVectorAllocator extends ABufferVectorAllocator<DoubleBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings the allocation settings.
		 */
		public BufferDoubleVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		/**
		 * The block and the pointer/length pair are passed to the vector unchanged; the vector
		 * reads its values from that range of the shared block.
		 */
		@Override
		protected DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>> createVector(ABufferVectorBlock<DoubleBuffer> block, int pointer, int length) {
			return new DoubleBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferDoubleVectorBlock toBuffer(ByteBuffer byteBuffer) {
			// asDoubleBuffer gives a view over the same memory, not a copy, with 8 bytes per
			// element. A 64 KiB block therefore holds 8192 doubles.
			return new BufferDoubleVectorBlock(allocationSettings, byteBuffer.asDoubleBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			// Reallocation is allowed only when the vector's current block has this allocator's
			// block type. A vector backed by any other block kind gets false.
			return vector.getBlock() instanceof BufferDoubleVectorBlock;
		}
	}

	/**
	 * Allocator to allocate a {@link FloatBlockVector} and {@link BufferFloatVectorBlock}.
	 *
	 *
	 */
	public static class BufferFloatVectorAllocator extends ABufferVectorAllocator<FloatBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings the allocation settings.
		 */
		public BufferFloatVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected FloatBlockVector<ABufferVectorBlock<FloatBuffer>> createVector(ABufferVectorBlock<FloatBuffer> block, int pointer, int length) {
			return new FloatBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferFloatVectorBlock toBuffer(ByteBuffer byteBuffer) {
			// Same view conversion as above, with 4 bytes per float.
			return new BufferFloatVectorBlock(allocationSettings, byteBuffer.asFloatBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferFloatVectorBlock;
		}
	}

	/**
	 * Allocator to allocate a {@link LongBlockVector} and {@link BufferLongVectorBlock}.
	 *
	 *
	 */
	public static class BufferLongVectorAllocator extends ABufferVectorAllocator<LongBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings the allocation settings.
		 */
		public BufferLongVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<LongBuffer>> createVector(ABufferVectorBlock<LongBuffer> block, int pointer, int length) {
			return new LongBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferLongVectorBlock toBuffer(ByteBuffer byteBuffer) {
			// Same view conversion, with 8 bytes per long.
			return new BufferLongVectorBlock(allocationSettings, byteBuffer.asLongBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferLongVectorBlock;
		}
	}

	/**
	 * Allocator to allocate a {@link IntegerBlockVector} and {@link BufferIntegerVectorBlock}.
	 *
	 *
	 */
	public static class BufferIntegerVectorAllocator extends ABufferVectorAllocator<IntBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings the allocation settings.
		 */
		public BufferIntegerVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<IntBuffer>> createVector(ABufferVectorBlock<IntBuffer> block, int pointer, int length) {
			return new IntegerBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferIntegerVectorBlock toBuffer(ByteBuffer byteBuffer) {
			// Same view conversion, with 4 bytes per int.
			return new BufferIntegerVectorBlock(allocationSettings, byteBuffer.asIntBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferIntegerVectorBlock;
		}
	}
}
