package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.direct.impl.SlabDirectChunkAllocator;
import com.selsaren.monitoring.HealthCheckAgent;
import com.selsaren.store.impl.ColumnarRecordSet;

import java.lang.management.ManagementFactory;

/**
 * Static utilities related to {@link IChunk}.
 *
 *
 */
public class Chunks {
	/**
	 * Name of the JVM property used to override the {@link #DEFAULT_CHUNK_SIZE}.
	 */
	public static final String DEFAULT_CHUNK_SIZE_PROPERTY = "defaultChunkSize";

	/**
	 * Default capacity of columns.<br>
	 * Computed from the available heap and direct memory.<br>
	 * Can be overriden using JVM property {@link #DEFAULT_CHUNK_SIZE_PROPERTY}.
	 */
	public static int DEFAULT_CHUNK_SIZE = 1024 * 16;
	
	static {
		// The property takes precedence. Otherwise the size doubles for each 4x step of the larger
		// of the max heap and the direct memory size. For example, 20 GB gives 65536 and anything
		// under 4 GB gives 16384.
		try {
			final String defaultChunkSizeProperty = System.getProperty(DEFAULT_CHUNK_SIZE_PROPERTY);
			if(defaultChunkSizeProperty != null && !defaultChunkSizeProperty.isEmpty()) {
				// A non-numeric value throws NumberFormatException. It is printed and rethrown
				// below, so class initialization fails.
				DEFAULT_CHUNK_SIZE = Integer.parseInt(defaultChunkSizeProperty);
			} else {
				final long GB = 1024L * 1024L * 1024L;
				// MemoryUsage.getMax returns -1 when undefined, and then the direct memory size
				// decides.
				final long maxMemory = Math.max(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(), HealthCheckAgent.getDirectMemorySize());
				if(maxMemory >= 1024L * GB) {
					DEFAULT_CHUNK_SIZE = 524288;
				} else
					if(maxMemory >= 256L * GB) {
						DEFAULT_CHUNK_SIZE = 262144;
					} else
						if(maxMemory >= 64L * GB) {
							DEFAULT_CHUNK_SIZE = 131072;
						} else
							if(maxMemory >= 16L * GB) {
								DEFAULT_CHUNK_SIZE = 65536;
							} else
								if(maxMemory >= 4L * GB) {
									DEFAULT_CHUNK_SIZE = 32768;
								} else {
									DEFAULT_CHUNK_SIZE = 16384;
								}
			}
		} catch(Throwable t) {
			// Printed before rethrowing, because a failure in a static initializer surfaces only
			// as an initialization error.
			t.printStackTrace();
			throw t;
		}
	}

	// ********************************* Chunk compression ***********************************

	/**
	 * Name of the JVM property used to override the {@link #MINIMAL_CHUNK_SIZE}.
	 */
	public static final String MINIMAL_CHUNK_SIZE_PROPERTY = "minimalChunkSize";

	/**
	 * Default value for {@link #setMinimalChunkSize(int)} is 128.
	 */
	public static volatile int MINIMAL_CHUNK_SIZE = 128;

	/**
	 * Set the minimal size for a chunk to be compressed.
	 *
	 * @param minimalChunkSize
	 */
	public static void setMinimalChunkSize(int minimalChunkSize) {
		MINIMAL_CHUNK_SIZE = minimalChunkSize;
	}

	/**
	 * Name of the JVM property used to override {@link #CHUNK_COMPRESSION_FACTOR}.
	 */
	public static final String CHUNK_COMPRESSION_FACTOR_PROPERTY = "chunkCompressionFactor";

	/**
	 * Default value for {@link #setChunkCompressionFactor(double)} is 0.5 (50%).
	 */
	public static volatile double CHUNK_COMPRESSION_FACTOR = 0.5d; // (0.5 -> 50%)

	// Apply the JVM property overrides for chunk compression
	static {
		// Runs after the fields above are initialized. The factor goes through its setter, so an
		// out-of-range property fails class loading, while the minimal size is taken as given.
		setMinimalChunkSize(Integer.parseInt(System.getProperty(MINIMAL_CHUNK_SIZE_PROPERTY, "128")));
		final double factor = Double.parseDouble(System.getProperty(CHUNK_COMPRESSION_FACTOR_PROPERTY, "0.5d"));
		setChunkCompressionFactor(factor);
	}

	/**
	 * Set the factor/threshold for triggering chunk compression.
	 *
	 * @param chunkCompressionFactor
	 */
	public static void setChunkCompressionFactor(double chunkCompressionFactor) {
		// The valid range is (0, 1]. The stored value is the rounded one, so it can differ
		// slightly from the argument.
		if (chunkCompressionFactor <= 0d || chunkCompressionFactor > 1d) {
			throw new IllegalArgumentException("The compression factor should be between 0 (exclusive) and 1 (inclusive).");
		}
		CHUNK_COMPRESSION_FACTOR = ColumnarRecordSet.roundCompressionFactor(chunkCompressionFactor);
	}

	/**
	 * This methods returns <code>true</code> if the current chunk should be compressed
	 * i.e. the minimal chunk size and the compression criteria is met.
	 *
	 * @param currentChunkSize
	 * @param numFreeRows
	 * @return <code>true</code> if the chunk should be compressed.
	 */
	public static boolean shouldCompress(final int currentChunkSize, final int numFreeRows) {
		// For example, 1000 rows with 600 free gives a ratio of 0.6, which is at least 0.5; with
		// 1000 >= 128 the chunk is compressed. A zero size with zero free rows gives NaN, which
		// compares false.
		final double unreachableRatio = (double) numFreeRows / currentChunkSize;
		return currentChunkSize >= MINIMAL_CHUNK_SIZE && unreachableRatio >= CHUNK_COMPRESSION_FACTOR;
	}

	// ********************************* Chunk compression ***********************************

	// ********************************* Chunk allocation ***********************************

	/**
	 * Name of the JVM property used to override the default allocator class.
	 */
	public static final String ALLOCATOR_CLASS_PROPERTY = "chunkAllocatorClass";

	/**
	 * Current allocator.
	 */
	protected static volatile IChunkAllocator chunkAllocator;
	
	/**
	 * Return an allocator with the requested transient behavior.
	 *
	 * @param allocateTransient
	 * @return an allocator with the requested transient behavior.
	 */
	public static IChunkAllocator allocator(boolean allocateTransient) {
		// The transient allocator is always derived from the global one.
		return allocateTransient ? allocator().getTransientAllocator() : allocator();
	}
	
	/**
	 * Return a transient allocator.
	 *
	 * @return a transient allocator.
	 */
	public static IChunkAllocator transientAllocator() {
		return allocator(true);
	}

	/**
	 * Return the global allocator that must be used to allocate and destroy chunks.<br>
	 * <strong>All allocations must be recorded to avoid memory leaks.</strong>
	 *
	 * @return a global allocator.
	 */
	public static IChunkAllocator allocator() {
		// Created at most once, under the class lock. The property must name an IChunkAllocator
		// with a public no-arg constructor.
		if (chunkAllocator == null) {
			synchronized(Chunks.class) {
				if (chunkAllocator == null) {
					final String className = System.getProperty(ALLOCATOR_CLASS_PROPERTY);
					if (className != null) {
						try {
							final Class<?> allocatorClass = Class.forName(className);
							if (!IChunkAllocator.class.isAssignableFrom(allocatorClass))
								throw new IllegalArgumentException(className + " does not implement " + IChunkAllocator.class);
							chunkAllocator = (IChunkAllocator) allocatorClass.newInstance();
						} catch (Exception e) {
							// Every failure, including the interface check above, ends up wrapped
							// in this exception.
							throw new IllegalArgumentException(className + " is not a valid chunk allocator class.", e);
						}
					} else {
						chunkAllocator = new SlabDirectChunkAllocator();
					}
				}
			}
		}
		return chunkAllocator;
	}
	// ********************************* Chunk allocation ***********************************


	// ********************************* Optimized bindings ***********************************

	/**
	 * Create a binding between two chunks to optimize transfer operations between them.
	 *
	 * @param from
	 * @param to
	 * @return A binding between two chunks to optimize transfer operations between them.
	 */
	public static IChunkBinding bind(final IChunk<?> from, final IChunk<?> to) {
		// Encoded positive-integer chunks are bound through their internal chunk, so the binding
		// works on the stored representation.
		if (from instanceof IChunkPositiveInteger) {
			// special case for a ChunkInteger that is encoded.
			// it will optimize the way to handle large numbers of rows to transfer.
			return ChunkBindingCompiler.getBinding(((IChunkPositiveInteger) from).getInternalChunk(), to);
		}

		return ChunkBindingCompiler.getBinding(from, to);
	}

	// ********************************* Optimized bindings ***********************************


	// ********************************* Printing ***********************************
	/**
	 * @param chunk
	 * @return a string representation of all the elements of a chunk
	 */
	public static String toString(final IChunk<?> chunk) {
		final StringBuilder sb = new StringBuilder();
		sb.append(chunk.getClass().getSimpleName() + " : {");
		// Every position up to capacity is read, and entries are separated by " | ". A single-value
		// chunk reads the same value at every position, so it is printed once.
		final int capa = chunk instanceof ChunkSingleObject ? 1 : chunk.capacity();
		for (int i = 0; i < capa; i++) {
			sb
					.append("value: " + chunk.read(i) + " -- isNull: " + chunk.isNull(i) + " ");
					if (i < capa - 1) sb.append(" | ");
		}
		sb.append("}");

		return sb.toString();
	}
	// ********************************* Printing ***********************************
}
