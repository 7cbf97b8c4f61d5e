package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.selsaren.vector.impl.DoubleBlockVector;
import com.selsaren.vector.impl.FloatBlockVector;
import com.selsaren.vector.impl.IntegerBlockVector;
import com.selsaren.vector.impl.LongBlockVector;
import com.selsaren.vector.impl.Vectors;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Allocates swapped vectors.
 *
 *
 */
public abstract class ASwappedVectorAllocator<Buf extends Buffer> extends ABufferVectorAllocator<Buf> {
	/** Pool index in the parent directory */
	protected static final AtomicLong vectorPoolIdx = new AtomicLong(0);

	/** The folder where this pool swaps its data */
	protected final String folder;

	/** The number of blocks allocated so far, which is also the id of the last allocated block. */
	protected int blockCount = 0;

	/**
	 * Constructor
	 *
	 * @param allocationSettings The allocation settings.
	 */
	public ASwappedVectorAllocator(IAllocationSettings allocationSettings) {
		super(allocationSettings);

		// This check runs only when assertions are enabled. Otherwise a null directory reaches
		// getSwapDirectory, which then returns null.
		assert allocationSettings.getSwapDirectory() != null : "Swapping is enabled, directory cannot be null" + allocationSettings;
		// Create the vectorPool folder
		this.folder = getSwapDirectory(allocationSettings.getSwapDirectory());
	}

	/**
	 * Get the specific directory in the shared vector directory that will be used by this pool.
	 *
	 * @param sharedDirectory The parent directory shared by all vector pools
	 * @return the specific directory that will be used by this pool
	 */
	protected static String getSwapDirectory(String sharedDirectory) {
		if(sharedDirectory == null)
			return null;
		// The counter is static, so every swapped allocator in the JVM gets its own allocator_N
		// subfolder. getAndIncrement gives distinct indices even when constructors run
		// concurrently.
		final Path directoryPath = Paths.get(sharedDirectory, "allocator_" + vectorPoolIdx.getAndIncrement());
		// False here means the folder already existed. Its block files could collide with this
		// pool's, so construction fails instead of reusing it.
		if(!createDirectoryIfNotExist(sharedDirectory, directoryPath)) {
			throw new QuartetRuntimeException("Swapping of a new vector pool should always occur in a new directory." + sharedDirectory + " (" + directoryPath + ")");
		}

		return directoryPath.toString();
	}

	/**
	 * Create a directory if it does not exist.
	 *
	 * @param parentName the parent resource name.
	 * @param directoryPath the directory resource path.
	 * @return true if the directory was created, false otherwise.
	 */
	protected static boolean createDirectoryIfNotExist(String parentName, final Path directoryPath) {
		// An existing directory is left alone and reported as false. A failure while creating it
		// is rethrown unchecked, never reported as false.
		if(!Files.exists(directoryPath)) {
			try {
				Files.createDirectory(directoryPath);
				return true;
			} catch (IOException e) {
				throw new QuartetRuntimeException("Unable to create a directory to swap the vectors in " + parentName +" (" + directoryPath + "). ", e);
			}
		}
		return false;
	}

	@Override
	protected ABufferVectorBlock<Buf> allocateBlock() {
		try {
			RandomAccessFile f = null;
			try {
				// Each block gets its own file. Mode "rw" creates the file if it is missing.
				f = new RandomAccessFile(getNewBlockSwapPath(), "rw");
				// Mapping a region past the end of the file extends the file to the block size.
				// The mapping stays valid after the channel is closed, so the file can be closed
				// right away.
				return toBuffer(f.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, IBlock.getBlockSizeInBytes(allocationSettings)));
			} finally {
				if (f != null) {
					// Closing in finally releases the file handle whether or not the mapping
					// succeeded.
					f.close();
				}
			}
		} catch (IOException e) {
			throw new QuartetRuntimeException("Unable to allocate a new swapped vector block.", e);
		}
	}

	/**
	 * Return the path to the file that will serve as swap in memory mapping
	 *
	 * @return The path of the file.
	 */
	protected String getNewBlockSwapPath() {
		// Pre-increment, so ids start at 1 and the first file is block_1.swap.
		final int blockId = ++blockCount;

		// Create a directory according to the block id.
		// This limits the number of file per directory.
		final int maxNumFiles = Vectors.SWAP_DIRECTORY_MAX_NUM_FILES;
		// Blocks are grouped into range folders. With maxNumFiles = 1000, block 999 goes in
		// block_0_to_1000 and block 1000 in block_1000_to_2000. The upper bound in the name is
		// exclusive, and the first folder holds one file fewer because ids start at 1.
		final int dirRange = blockId / maxNumFiles;
		final Path directoryPath = Paths.get(folder, "block_" + (dirRange * maxNumFiles) + "_to_" + (dirRange + 1) * maxNumFiles);

		// The result is ignored because the range folder already exists for every block after the
		// first one in its range.
		createDirectoryIfNotExist(folder, directoryPath);

		// blockCount equals blockId at this point, since it was incremented above.
		return directoryPath.toString() + File.separator + "block_" + blockCount + ".swap";
	}

	/**
	 * Allocator to allocate a {@link DoubleBlockVector} and {@link BufferDoubleVectorBlock}.
	 *
	 *
	 */
	public static class SwappedDoubleVectorAllocator extends ASwappedVectorAllocator<DoubleBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings The allocation settings.
		 */
		public SwappedDoubleVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>> createVector(ABufferVectorBlock<DoubleBuffer> block, int pointer, int length) {
			return new DoubleBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferDoubleVectorBlock toBuffer(ByteBuffer byteBuffer) {
			return new BufferDoubleVectorBlock(allocationSettings, byteBuffer.asDoubleBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferDoubleVectorBlock;
		}
	}

	/**
	 * Allocator to allocate a {@link FloatBlockVector} and {@link BufferFloatVectorBlock}.
	 *
	 *
	 */
	public static class SwappedFloatVectorAllocator extends ASwappedVectorAllocator<FloatBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings The allocation settings.
		 */
		public SwappedFloatVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected FloatBlockVector<ABufferVectorBlock<FloatBuffer>> createVector(ABufferVectorBlock<FloatBuffer> block, int pointer, int length) {
			return new FloatBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferFloatVectorBlock toBuffer(ByteBuffer byteBuffer) {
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
	public static class SwappedLongVectorAllocator extends ASwappedVectorAllocator<LongBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings The allocation settings.
		 */
		public SwappedLongVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<LongBuffer>> createVector(ABufferVectorBlock<LongBuffer> block, int pointer, int length) {
			return new LongBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferLongVectorBlock toBuffer(ByteBuffer byteBuffer) {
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
	public static class SwappedIntegerVectorAllocator extends ASwappedVectorAllocator<IntBuffer> {
		/**
		 * Constructor.
		 *
		 * @param allocationSettings The allocation settings.
		 */
		public SwappedIntegerVectorAllocator(IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<IntBuffer>> createVector(ABufferVectorBlock<IntBuffer> block, int pointer, int length) {
			return new IntegerBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferIntegerVectorBlock toBuffer(ByteBuffer byteBuffer) {
			return new BufferIntegerVectorBlock(allocationSettings, byteBuffer.asIntBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferIntegerVectorBlock;
		}
	}
}
