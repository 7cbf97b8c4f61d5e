package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.logging.MessagesDatastore;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.logging.Logger;

import jdk.internal.misc.VM;

/**
 * Every typed buffer is a view over a direct ByteBuffer sized in bytes, with elements times the
 * element width.
 */
public class DirectBufferAllocator implements IBufferAllocator {
	/** logger */
	protected final static Logger LOGGER = MessagesDatastore.getLogger(DirectBufferAllocator.class);
	/** the singleton */
	protected static DirectBufferAllocator singleton;
	
	/**
	 * @return a singleton instance of {@link DirectBufferAllocator}
	 */
	public static DirectBufferAllocator allocator() {
		// Double-checked locking on Buffers.class with a non-volatile field, shared with
		// HeapBufferAllocator.
		if (singleton==null) {
			synchronized (Buffers.class) {
				if (singleton==null) {
					singleton = new DirectBufferAllocator();
				}
			}
		}
		return singleton;
	}
	
	@Override
	public boolean isDirect() {
		return true;
	}
	
	@Override
	public ByteBuffer allocateByteBuffer(int capacity) {
		return ByteBuffer.allocateDirect(capacity);
	}
	
	@Override
	public ShortBuffer allocateShortBuffer(int capacity) {
		ByteBuffer bb = allocateByteBuffer(2 * capacity);
		return bb.asShortBuffer();	
	}

	@Override
	public CharBuffer allocateCharBuffer(int capacity) {
		ByteBuffer bb = allocateByteBuffer(2 * capacity);
		return bb.asCharBuffer();
	}

	@Override
	public IntBuffer allocateIntBuffer(int capacity) {
		ByteBuffer bb = allocateByteBuffer(4 * capacity);
		return bb.asIntBuffer();
	}

	@Override
	public LongBuffer allocateLongBuffer(int capacity) {
		ByteBuffer bb = allocateByteBuffer(8 * capacity);
		return bb.asLongBuffer();
	}
	
	@Override
	public DoubleBuffer allocateDoubleBuffer(int capacity) {
		ByteBuffer bb = allocateByteBuffer(8 * capacity);
		return bb.asDoubleBuffer();
	}

	@Override
	public FloatBuffer allocateFloatBuffer(int capacity) {
		ByteBuffer bb = allocateByteBuffer(4 * capacity);
		return bb.asFloatBuffer();
	}
	
	/**
	 * Return the actual memory size of a direct buffer. Depending on JVM and architecture,
	 * the returned real memory size can diverge from the normally computed size. It is useful
	 * to have a correct profiling of direct buffers.
	 * 
	 * @param buffer
	 * @return the real size attributed to <code>buffer</code>.
	 */
	public static long getAllocatedMemory(Buffer buffer) {
		// With page alignment, one extra page is counted per buffer; a 100-byte buffer then counts
		// as 100 plus PAGE_SIZE bytes.
		int cap = buffer.capacity();
		if (VM.isDirectMemoryPageAligned()) {
			return Math.max((long) 1, cap + INativeMemoryAllocator.PAGE_SIZE);
		} else {
			// Never reports less than one byte, even for a zero-capacity buffer.
			return (cap > 1) ? cap : 1;
		}
	}

	/**
	 * Build a usage summary of each buffer pool.
	 */
	public static void reportDirectMemory() {
		List<BufferPoolMXBean> beans = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        for (BufferPoolMXBean bean : beans) {
			// Sizes are divided by this with integer division, so amounts under 1 MB show as 0MB.
			long MB = 1024*1024; // MB
			long count = bean.getCount();
			long total = bean.getTotalCapacity();
			long used = bean.getMemoryUsed();

			StringBuilder sb = new StringBuilder();
			sb.append("'").append(bean.getName()).append("' memory pool, ");
			sb.append("used=").append(used/MB).append("MB, ");
			sb.append("max=").append(total/MB).append("MB, ");
			sb.append("count=").append(count).append(".");
			LOGGER.info(sb.toString());
		}
	}

}
