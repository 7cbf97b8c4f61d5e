package com.selsaren.chunk.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.pool.impl.NamedThread;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.buffer.impl.ASwappedVectorAllocator;
import com.selsaren.vector.impl.Vectors;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base of the chunk allocators: it picks the chunk of a type code and hands out the vector
 * allocators. A worker thread keeps its own vector allocator per allocation settings; the other
 * threads share one per settings. Settings with a swap directory get vectors swapped to files
 * there, the others the in-memory vectors of the implementation.
 */
public abstract class AChunkAllocator implements IChunkAllocator {

	/** The allocator of the transient chunks, this one if none is given */
	protected final IChunkAllocator transientAllocator;

	/** The allocator of the buffers */
	protected final IBufferAllocator bufferAllocator;

	/** The allocator of the native memory */
	protected final INativeMemoryAllocator nativeMemoryAllocator;

	/** The vector allocators of the threads that are not worker threads, by settings id */
	protected final ConcurrentMap<Integer, IVectorAllocator> sharedVectorAllocators = new ConcurrentHashMap<>();

	/**
	 * An allocator that is its own transient allocator.
	 *
	 * @param bufferAllocator the allocator of the buffers
	 * @param nativeMemoryAllocator the allocator of the native memory
	 */
	public AChunkAllocator(IBufferAllocator bufferAllocator, INativeMemoryAllocator nativeMemoryAllocator) {
		this(null, bufferAllocator, nativeMemoryAllocator);
	}

	/**
	 * @param transientAllocator the allocator of the transient chunks, null for this one
	 * @param bufferAllocator the allocator of the buffers
	 * @param nativeMemoryAllocator the allocator of the native memory
	 */
	public AChunkAllocator(IChunkAllocator transientAllocator, IBufferAllocator bufferAllocator, INativeMemoryAllocator nativeMemoryAllocator) {
		// getTransientAllocator therefore never returns null.
		this.transientAllocator = transientAllocator == null ? this : transientAllocator;
		this.bufferAllocator = bufferAllocator;
		this.nativeMemoryAllocator = nativeMemoryAllocator;
	}

	/**
	 * @param allocationSettings settings without swap directory
	 * @return a new allocator of the vectors kept in memory
	 */
	protected abstract IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings);

	@Override
	public IBufferAllocator getBufferAllocator() {
		return bufferAllocator;
	}

	@Override
	public INativeMemoryAllocator getNativeMemoryAllocator() {
		return nativeMemoryAllocator;
	}

	@Override
	public IChunkAllocator getTransientAllocator() {
		return transientAllocator;
	}

	@Override
	public IVectorAllocator getVectorAllocator(IAllocationSettings allocationSettings) {
		final Thread thread = Thread.currentThread();
		// A worker keeps its vector allocators on the thread itself, so its vectors come from its
		// own allocator and skip the shared map.
		if (thread instanceof NamedThread) {
			final NamedThread worker = (NamedThread) thread;
			// On this path the thread touches only its own local allocators, so the get-then-set
			// needs no lock.
			IVectorAllocator allocator = worker.getLocalVectorAllocator(allocationSettings);
			if (allocator == null) {
				allocator = createVectorAllocator(allocationSettings);
				worker.setLocalVectorAllocator(allocationSettings, allocator);
			}
			return allocator;
		}
		// Keyed by the settings id, so settings with equal ids share one allocator.
		// computeIfAbsent creates it at most once per id.
		return sharedVectorAllocators.computeIfAbsent(allocationSettings.getId(), id -> createVectorAllocator(allocationSettings));
	}

	/**
	 * @return a swapped vector allocator when the settings name a swap directory, else the
	 *         in-memory one
	 */
	protected IVectorAllocator createVectorAllocator(IAllocationSettings allocationSettings) {
		// Without a swap directory, the vectors stay in memory, built by the subclass.
		if (allocationSettings.getSwapDirectory() == null) {
			return createInMemoryVectorAllocator(allocationSettings);
		}
		// A component type other than int, long, float or double has no swapped allocator and
		// throws.
		switch (Types.getContentType(allocationSettings.getComponentType())) {
			case Types.CONTENT_INT:
				return new ASwappedVectorAllocator.SwappedIntegerVectorAllocator(allocationSettings);
			case Types.CONTENT_LONG:
				return new ASwappedVectorAllocator.SwappedLongVectorAllocator(allocationSettings);
			case Types.CONTENT_FLOAT:
				return new ASwappedVectorAllocator.SwappedFloatVectorAllocator(allocationSettings);
			case Types.CONTENT_DOUBLE:
				return new ASwappedVectorAllocator.SwappedDoubleVectorAllocator(allocationSettings);
			default:
				throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
		}
	}

	@Override
	public IChunk<?> allocateChunk(int type, int chunkSize) {
		// Without settings, vector types use the default settings of their content type.
		return allocateChunk(type, chunkSize, null);
	}

	/**
	 * Dictionary fields get a compressed chunk of positions, vectors of numbers a vector chunk,
	 * primitive fields the chunk of their type, and everything else an object chunk.
	 */
	@Override
	public IChunk<?> allocateChunk(int type, int chunkSize, IAllocationSettings allocationSettings) {
		// The order of the tests matters: a type that matches several of them takes the first
		// branch, dictionary before vector before primitive.
		if (Types.isDictionary(type)) {
			return allocateChunkPositiveInteger(chunkSize, 0);
		} else if (Types.isOffHeapVector(type)) {
			return allocateChunkVector(chunkSize, allocationSettings != null ? allocationSettings
					: Vectors.getDefaultAllocationSettings(Types.getContentType(type)));
		} else if (Types.isPrimitive(type)) {
			final boolean nullable = Types.isNullable(type);
			switch (Types.getContentType(type)) {
				case Types.CONTENT_BOOLEAN:
					return allocateChunkBoolean(chunkSize);
				case Types.CONTENT_INT:
					return allocateChunkInteger(chunkSize, nullable);
				case Types.CONTENT_LONG:
					return allocateChunkLong(chunkSize, nullable);
				case Types.CONTENT_FLOAT:
					return allocateChunkFloat(chunkSize, nullable);
				case Types.CONTENT_DOUBLE:
					return allocateChunkDouble(chunkSize, nullable);
				// A primitive type with another content type falls back to an object chunk.
				default:
					return allocateChunkObject(chunkSize);
			}
		} else {
			return allocateChunkObject(chunkSize);
		}
	}

	@Override
	public IVectorChunk allocateChunkVector(int chunkSize, IAllocationSettings allocationSettings) {
		// The chunk keeps the allocator of the thread that creates it, so its new vectors always
		// come from that allocator, whichever thread later writes.
		return new VectorChunk(chunkSize, getVectorAllocator(allocationSettings));
	}

	/**
	 * Chunk of vectors, whose new vectors come from the vector allocator of its settings.
	 */
	public static class VectorChunk extends ChunkObject<IVector> implements IVectorChunk {

		private static final long serialVersionUID = 1L;

		/** The allocator of the vectors written here */
		protected final transient IVectorAllocator vectorAllocator;

		/**
		 * @param chunkSize the capacity of the chunk
		 * @param vectorAllocator the allocator of the vectors written here
		 */
		public VectorChunk(int chunkSize, IVectorAllocator vectorAllocator) {
			super(chunkSize);
			// The field is not serialized, so on a deserialized chunk it is null and
			// allocateVector cannot be used.
			this.vectorAllocator = vectorAllocator;
		}

		@Override
		public void writeVector(int position, IVector vector) {
			write(position, vector);
		}

		@Override
		public IVector allocateVector(int size) {
			return vectorAllocator.allocateNewVector(size);
		}

	}

}
