package com.selsaren.vector.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.store.Types;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;

/**
 * Utility class providing helper methods around vector manipulations.
 *
 * Also gathers vector allocator helpers.
 */
public class Vectors {

	/**
	 * Property for the default size for the vectors blocks
	 */
	public static final String DEFAULT_BLOCK_SIZE_PROPERTY = "qfs.vectors.defaultBlockSize";

	/**
	 * Default size for the vectors blocks
	 */
	public static int DEFAULT_BLOCK_SIZE;

	/**
	 * Property for the compaction threshold, expressed as a percentage
	 * in [0; 100] range.
	 */
	public static final String COMPACTION_LIMIT_PROPERTY = "qfs.vectors.compactionLimit";

	/**
	 * Compaction threshold, expressed as a percentage in [0; 100] range.
	 */
	public static double COMPACTION_LIMIT;

	/**
	 * Property to set the maximum number of vector blocks stored by the pool.
	 */
	public static final String VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY = "qfs.vectors.allocator.pool.size";

	public static final int VECTOR_ALLOCATOR_POOL_SIZE;

	/** Property to set the maximum number of file per directory for the swap vector allocator */
	public static final String SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY = "qfs.vectors.swap.directory.numberFiles";

	/**
	 * Default maximum number of file per directory for the swap vector allocator, overridable through system property
	 * {@link #SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY}.
	 */
	public static final int SWAP_DIRECTORY_MAX_NUM_FILES;


	static {
		// Any failure here, such as a non-numeric property value making parseInt throw, is printed
		// and rethrown, so the class fails to initialize instead of running with an unset block
		// size.
		try {
			final String defaultChunkSizeProperty = System.getProperty(DEFAULT_BLOCK_SIZE_PROPERTY);
			// An empty property value counts as unset and falls back to Chunks.DEFAULT_CHUNK_SIZE.
			if (null == defaultChunkSizeProperty || defaultChunkSizeProperty.isEmpty()) {
				DEFAULT_BLOCK_SIZE = Chunks.DEFAULT_CHUNK_SIZE;
			} else {
				DEFAULT_BLOCK_SIZE = Integer.parseInt(defaultChunkSizeProperty);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	static {
		try {
			final String defaultCompactionLimitProperty = System.getProperty(COMPACTION_LIMIT_PROPERTY);
			if (null == defaultCompactionLimitProperty || defaultCompactionLimitProperty.isEmpty()) {
				COMPACTION_LIMIT = 50d;
			} else {
				COMPACTION_LIMIT = Double.parseDouble(defaultCompactionLimitProperty);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	static {
		try {
			// Unlike the two blocks above, Integer.getInteger returns the default for a missing or
			// non-numeric value instead of throwing, so a malformed value here is silently
			// ignored.
			VECTOR_ALLOCATOR_POOL_SIZE = Integer.getInteger(VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY, 5);
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	static {
		try {
			SWAP_DIRECTORY_MAX_NUM_FILES	= Integer.getInteger(SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY, 10000); // 10k files per directory by default
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}


	/**
	 * Return the square of the eucledian norm (l2-norm aka magnitude aka l2 magnitude) of a vector.
	 * @param vector
	 * @return squared euclidean norm of the vector
	 *
	 */
	public static double squaredEuclideanNorm(IVector vector) {
		// Every element is widened to double before squaring, so int and long squares cannot
		// overflow integer arithmetic, though longs above 2^53 lose precision. For {3, 4} the
		// result is 9 + 16 = 25.0, and an empty vector gives 0.0.
		final IRandomAccessVector v = vector.toRandomAccessVector();
		final int size = v.size();
		double norm = 0.0;

		// The cases are the numeric content codes that getComponentTypeFromContentType maps to
		// int, long, float and double; any other content type is rejected.
		switch (Types.getContentType(v.getComponentType())) {
		case 48: {
			for (int i = 0; i < size; i++) {
				final double a = (double) v.readInt(i);
				norm += a * a;
			}
		}
			break;
		case 64: {
			for (int i = 0; i < size; i++) {
				final double a = (double) v.readLong(i);
				norm += a * a;
			}
		}
			break;
		case 80: {
			for (int i = 0; i < size; i++) {
				final double a = (double) v.readFloat(i);
				norm += a * a;
			}
		}
			break;
		case 96: {
			for (int i = 0; i < size; i++) {
				final double a = v.readDouble(i);
				norm += a * a;
			}
		}
			break;
		default:
			throw new IllegalArgumentException("One can only calculate the norm of number vectors." + vector);
		}

		return norm;
	}

	/**
	 * Converts a vector content type into a vector component type.
	 * @param contentType
	 * @return the component type matching the content type
	 */
	public static int getComponentTypeFromContentType(int contentType) {
		switch(contentType) {
		case 48:
			return Types.TYPE_INT;
		case 64:
			return Types.TYPE_LONG;
		case 80:
			return Types.TYPE_FLOAT;
		case 96:
			return Types.TYPE_DOUBLE;
		case 128:
			return Types.TYPE_OBJECT;
		case 0:
			return Types.TYPE_BOOLEAN;
		case 144:
			return Types.TYPE_STRING;
		default:
			throw new IllegalArgumentException("Illegal content type " + Types.toString(contentType) + " (" + contentType + ")");
		}
	}

	/**
	 * Reads DEFAULT_BLOCK_SIZE at call time, while the system property itself is only read once,
	 * during class initialization.
	 */
	public static IAllocationSettings getDefaultAllocationSettings(int contentType) {
		return VectorsAllocationSettings.create(DEFAULT_BLOCK_SIZE, getComponentTypeFromContentType(contentType));
	}

	public static IVectorAllocator getVectorAllocator(final IAllocationSettings settings) {
		return new ThreadSafeVectorAllocator(settings, false);
	}

	public static IVectorAllocator getTransientVectorAllocator(final IAllocationSettings settings) {
		return new ThreadSafeVectorAllocator(settings, true);
	}

	/**
	 * Allocator unifying access to the allocators of the {@link Chunks allocation manager} for the current thread.
	 * <p>
	 * This is definitely NOT memory efficient.
	 *
	 */
	protected static class ThreadSafeVectorAllocator implements IVectorAllocator {

		protected final IAllocationSettings allocationSettings;

		protected final boolean isTransient;

		/**
		 * Constructor.
		 * @param allocationSettings
		 */
		public ThreadSafeVectorAllocator(final IAllocationSettings allocationSettings, boolean isTransient) {
			this.allocationSettings = allocationSettings;
			this.isTransient = isTransient;
		}

		@Override
		public IVector allocateNewVector(int length) {
			return getThreadLocalAllocator().allocateNewVector(length);
		}

		@Override
		public void reallocateVector(IVector vector) {
			getThreadLocalAllocator().reallocateVector(vector);
		}

		@Override
		public IVector copy(IVector toCopy) {
			return getThreadLocalAllocator().copy(toCopy);
		}

		@Override
		public IAllocationSettings getAllocationSettings() {
			return allocationSettings;
		}

		/**
		 * The allocator is looked up again on every call instead of being cached, so an instance
		 * keeps only the settings and the transient flag.
		 */
		protected IVectorAllocator getThreadLocalAllocator() {
			return Chunks.allocator(isTransient).getVectorAllocator(getAllocationSettings());
		}

	}

}
