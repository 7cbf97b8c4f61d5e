package com.selsaren.store.log.impl;

import com.selsaren.buf.impl.Buffers;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * A chunked MappedByteBuffer
 */
public class ChunkedMappedByteBuffer {
	
	/** Array of chunks */
	protected MappedByteBuffer[] chunks = new MappedByteBuffer[0];
	
	/** The chunk manager */
	protected final MappedByteBufferChunkAllocator allocator;
	
	/** Global position */
	protected long nbWrittenBytes = 0;
	
	/** Starting position for slicing */
	protected long startPositionInFileToSlice = 0;
	
	/** Index of the chunk that must be used to slice */
	protected int chunkIndexToSlice = 0;
	
	/** Flag indicating if this buffer is closed */
	protected volatile boolean isClosed = false;
	
	/**
	 * Constructor
	 * @param fc
	 * @param maxSize Max number of bytes of a chunk. Must be a positive integer.
	 * @throws IOException
	 */
	public ChunkedMappedByteBuffer(FileChannel fc, int maxSize) throws IOException {
		// Chunks are mapped lazily, one after another along the file, starting at offset 0.
		allocator = new MappedByteBufferChunkAllocator(fc, maxSize);
	}
	
	/**
	 * Puts one byte at the current position.
	 * Does not test the provided bytes
	 * @param b
	 * @throws IOException
	 */
	public void put(byte b) throws IOException {
		verifyNotClosed();
		ensureCapacity();
		getWritingChunk().put(b);
		nbWrittenBytes++;
	}
	
	/**
	 * @return the chunk to write in
	 */
	protected MappedByteBuffer getWritingChunk() {
		// Precondition: at least one chunk exists, that is after the first put; called earlier it
		// throws ArrayIndexOutOfBoundsException.
		return chunks[chunks.length-1];
	}
	
	/**
	 * Allocates a new chunk if needed
	 * @throws IOException
	 */
	protected void ensureCapacity() throws IOException {
		// A chunk is added only once the current one is full, so every chunk except the last is
		// exactly chunkSize bytes long.
		if(chunks.length == 0 || !getWritingChunk().hasRemaining()) {
			// The array grows by one slot per chunk; chunks destroyed by force stay as null
			// entries, so indexes keep matching file offsets divided by chunkSize.
			MappedByteBuffer[] newChunks = Arrays.copyOf(chunks, chunks.length+1);
			newChunks[newChunks.length-1] = allocator.allocate();
			chunks = newChunks;
		}
	}
	
	/**
	 * Puts a collection of provided bytes at the current position.
	 * Does not test the provided bytes
	 * @param b
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	public void put(byte[] b, int off, int len) throws IOException {
		verifyNotClosed();
		int writtenBytes = 0;
		// A do-while loop: with len 0 it still maps a first chunk when none exists, then writes
		// nothing.
		do {
			ensureCapacity();
			MappedByteBuffer writingChunk = getWritingChunk();
			// Copies spill across chunks; with chunkSize 10 and 4 bytes left, a put of 7 bytes
			// writes 4 here and 3 into a new chunk.
			int nBytesToPut = Math.min(len-writtenBytes, writingChunk.remaining());
			writingChunk.put(b, off+writtenBytes, nBytesToPut);
			writtenBytes += nBytesToPut;
		} while(writtenBytes < len);
		nbWrittenBytes += len;
	}
	
	/**
	 * Forces any changes made to the content of this buffer to be written to the storage device containing the mapped file,
	 * and frees the chunks that have already been sliced.
	 */
	public void force() {
		verifyNotClosed();
		for(int i=0; i<chunks.length; i++) {
			MappedByteBuffer chunk = chunks[i];
			// Do not force if chunk is already destroyed
			if(chunk != null) {
				chunk.force();
				// Only chunks entirely before the next slice start are released, since their bytes
				// have already been copied out.
				if(chunkIndexToSlice > i) {
					Buffers.destroyBuffer(chunk);
					chunks[i] = null;
				}
			}
		}
	}
	
	/**
	 * Create a new ByteBuffer whose content is the content written since the previous slice
	 * @return a new ByteBuffer whose content is the content written since the previous slice
	 */
	public ByteBuffer slice() {
		verifyNotClosed();
		int chunkSize = allocator.getChunkSize();
		// Offset of the slice start inside its chunk; with chunkSize 100 and start 250, this is 50
		// in chunk 2.
		int startPositionInChunkToSlice =
				(int) (startPositionInFileToSlice - (long) chunkIndexToSlice * chunkSize);
		
		MappedByteBuffer writingChunk = getWritingChunk();
		int pos = writingChunk.position();
		int limit = writingChunk.limit();
		// Flip sets limit to the write position, so remaining() counts only written bytes; the
		// saved position and limit are restored at the end.
		writingChunk.flip();
		
		long nbBytesAvailableToSlice;
		if(chunkIndexToSlice < chunks.length-1) {
			// There are 3 parts in this case:
			// - amount of bytes available in the latest chunk added
			// - amount of bytes available in the chunk to slice
			// - amount of bytes available in the chunks from the next chunk to slice to the end of all chunks but the last one 
			nbBytesAvailableToSlice = writingChunk.remaining()
					+ (long) (chunkSize-startPositionInChunkToSlice)
					+ ((chunks.length-1 - (chunkIndexToSlice+1)) * chunkSize);
		} else {
			nbBytesAvailableToSlice = writingChunk.remaining()-startPositionInChunkToSlice;
		}
		// The copy buffer is capped near Integer.MAX_VALUE; any excess stays for the next slice
		// because only newBufSize is added to the start.
		int newBufSize = (int) Math.min(2147483645, nbBytesAvailableToSlice);
		ByteBuffer newBuf = ByteBuffer.allocate(newBufSize);
		for(int i=chunkIndexToSlice; i<chunks.length-1; i++) {
			MappedByteBuffer chunk = chunks[i];
			chunk.position(startPositionInChunkToSlice);
			// Trims the chunk limit so that a capped buffer is never overfilled.
			int diff = chunk.remaining()-newBuf.remaining();
			// Avoid buffer overflow
			if(diff>0) {
				int l = chunk.limit();
				chunk.limit(l-diff);
			}
			ByteBuffer bufToPut = chunk.slice();
			newBuf.put(bufToPut);
			// Every chunk after the first one sliced is copied from its beginning.
			startPositionInChunkToSlice = 0;
		}
		writingChunk.position(startPositionInChunkToSlice);
		int diff = writingChunk.remaining()-newBuf.remaining();
		// Avoid buffer overflow
		if(diff>0) {
			int l = writingChunk.limit();
			writingChunk.limit(l-diff);
		}
		newBuf.put(writingChunk.slice());
		newBuf.flip();
		writingChunk.limit(limit);
		writingChunk.position(pos);
		startPositionInFileToSlice += newBufSize;
		// Recomputed from the file offset; a slice ending exactly on the end of the last chunk
		// stays on that chunk, at its end.
		chunkIndexToSlice = (int) Math.min(startPositionInFileToSlice / chunkSize, chunks.length-1);
		return newBuf;
	}
	
	/**
	 * Forces and frees all the chunks
	 */
	public void destroyAllChunks() {
		for(int i=0; i<chunks.length; i++) {
			MappedByteBuffer chunk = chunks[i];
			if(chunk != null) {
				chunk.force();
				Buffers.destroyBuffer(chunk);
				chunks[i] = null;
			}
		}
	}
	
	/**
	 * Release chunks and truncate file
	 * @throws IOException 
	 */
	public void close() throws IOException {
		verifyNotClosed();
		// Set first so that a second close, or any later put, fails at verifyNotClosed.
		isClosed = true;
		destroyAllChunks();
		//Truncate the file to its actual size.
		int count = 0;
		while(true) {
			try {
				// Mapped chunks were sized in whole chunks, so the file is cut back to the bytes
				// actually written.
				allocator.getMappedFile().truncate(nbWrittenBytes);
				break;
			}catch(IOException e) {
				// If there is an exception when truncating
				// Most probably the problem was that the file hasn't been closed yet
				// Then it is safe to wait for it
				// Gives up after 10 attempts
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					throw new QuartetRuntimeException("Cannot wait for file to completely close", ex);
				}
				// The first ten failures each sleep 100 ms and retry, and the next failure is
				// rethrown, so about one second passes before giving up.
				if(count++ >= 10) {
					throw(e);
				}
				// This break is reached only when count equals 10, which happens after the rethrow
				// check lets count reach 10.
				if(count >= 10) {
					break;
				}
			}
		}
		
	}
	
	/**
	 * @throws IllegalStateException If this buffer is closed
	 */
	protected void verifyNotClosed() throws IllegalStateException {
		if(isClosed) {
			throw new IllegalStateException("This instance of "+ChunkedMappedByteBuffer.class.getName()+" is closed");
		}
	}
	
	
	
	// === Internal classes ===

	/**
	 * Allocate chunks of {@link MappedByteBuffer}
	 */
	protected static class MappedByteBufferChunkAllocator {
		
		protected final FileChannel fileToMap;
		protected final int chunkSize;
		protected long startPosition = 0;
		
		public MappedByteBufferChunkAllocator(FileChannel fileToMap, int chunkSize) {
			this.fileToMap = fileToMap;
			this.chunkSize = chunkSize;
		}
		
		public MappedByteBuffer allocate() throws IOException {
			MappedByteBuffer buffer = fileToMap.map(FileChannel.MapMode.READ_WRITE, startPosition, chunkSize);
			// Each mapping extends the file by chunkSize bytes on disk, which close later
			// truncates back.
			startPosition += chunkSize;
			return buffer;
		}

		/**
		 * @return the chunkSize
		 */
		public int getChunkSize() {
			return chunkSize;
		}

		/**
		 * @return the fileToMap
		 */
		public FileChannel getMappedFile() {
			return fileToMap;
		}
		
	}
	
}
