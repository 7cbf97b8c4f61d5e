package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Buffers is a static class to provide basic operation concerning buffers.
 * 
 */
public class Buffers {

	/**
	 * These are the type tags written by writeType and matched by the readExternal methods, so
	 * their values are part of the serialized format.
	 */
	final static byte HEAP = 0;
	final static int DIRECT = 1;
	
	/**
	 * Create a buffer allocator using a fully qualified classname <code>className</code>.
	 * @param className
	 * @return Buffer allocator
	 */
	public static IBufferAllocator createAllocator(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			if(!IBufferAllocator.class.isAssignableFrom(clazz)) {
				throw new IllegalArgumentException(className
						+ " does not implement "+IBufferAllocator.class);
			}
			// Needs a public no-arg constructor; any failure, including the interface check above,
			// is rethrown as IllegalArgumentException.
			return (IBufferAllocator) clazz.newInstance();
		} catch(Exception e) {
			throw new IllegalArgumentException(className
					+ " is not a valid buffer allocator class.", e);
		}
	}

	/**
	 * Read a bit within the buffer.
	 * 
	 * @param buffer
	 * @param bit
	 */
	public static int readBit(LongBuffer buffer, int bit) {
		// Bit 70 falls in word 1 at shift 6.
		final int pos = bit >>> 6;
		final int shift =  bit & 0x3F;
		final long bucket = buffer.get(pos);
		final long code = (bucket >>> shift) & 0x0000000000000001L;
		return (int) code;
	}

	/**
	 * Write a bit within buffer <code>buffers</code>
	 * at bit position <code>bit</code>.
	 * @param buffer
	 * @param bit
	 * @param code
	 */
	public static void writeBit(LongBuffer buffer, int bit, int code) {
		long codeBit= (long) code;
		codeBit=codeBit & 0x0000000000000001L;
		final int pos = bit >>> 6;
		final int shift = bit & 0x3F;
		// The mask clears the target bit before the new value is ORed in, so writing 0 also works;
		// only the low bit of code is used.
		final long mask = ~(0x0000000000000001L << shift);
		final long bit_64 = (codeBit << shift);
		buffer.put(pos, buffer.get(pos) & mask | bit_64);
	}

	/**
	 * Properly dispose of a direct buffer.
	 * 
	 * @param buffer
	 */
	public static void destroyBuffer(Buffer buffer) {
		// Force destruction of direct buffers
		if (buffer.isDirect()) {
			try {
				// A buffer view wraps its underlying DirectByteBuffer
				// in its "att" field, unwrap it
				if (!buffer.getClass().getName().equals("java.nio.DirectByteBuffer")) {
					Field attField = buffer.getClass().getDeclaredField("att");
					attField.setAccessible(true);
					buffer = (Buffer) attField.get(buffer);
				}

				Method cleanerMethod = buffer.getClass().getMethod("cleaner");
				cleanerMethod.setAccessible(true);
				Object cleaner = cleanerMethod.invoke(buffer);

				Method cleanMethod = cleaner.getClass().getMethod("clean");
				cleanMethod.setAccessible(true);
				// The native memory is freed here, so any later access through this buffer or its
				// views is invalid.
				cleanMethod.invoke(cleaner);

			} catch (Exception e) {
				throw new QuartetRuntimeException("Could not destroy direct buffer " + buffer, e);
			}
		}
	}

	
	/**
	 * write 0x00 over the given buffer.
	 * @param buffer
	 */
	public static void zeroize(LongBuffer buffer) {
		if (buffer.isDirect()) {
			// limit << 3 turns longs into bytes; the memory is cleared from the buffer address,
			// not from its position.
			setMemory((Buffer)buffer, buffer.limit() << 3, (byte)0x00);
		} else {
			for (int i = 0; i < buffer.limit(); i++) {
				buffer.put(i, 0x0000000000000000L);
			}
		}
	}

	/**
	 * write 0x00 over the given direct buffer.
	 * @param buffer
	 * @param bytes
	 */
	protected static void zeroize(Buffer buffer, long bytes) {
		setMemory(buffer, bytes, (byte)0x00);
	}

	/**
	 * Fill a buffer with a given value.
	 * @param buffer
	 * @param bytes
	 * @param value
	 */
	protected static void setMemory(Buffer buffer, long bytes, byte value) {
		if (buffer.isDirect()) {
			try {
				// The address comes from a JDK-internal method and raw memory is written there, so
				// bytes must not exceed the buffer's allocated size.
				Method addressMethod = buffer.getClass().getMethod("address");
				addressMethod.setAccessible(true);

				Long address = (Long)addressMethod.invoke(buffer);

				UnsafeUtil.setMemory(address, bytes, value);
			} catch (Exception e) {
				throw new QuartetRuntimeException("Could not destroy direct buffer " + buffer, e);
			}

		} else {
			throw new UnsupportedOperationException("This operation is not supported on non direct buffers.");
		}
	}

	
	/**
	 * write the type of the buffer
	 * @param buffer
	 * @throws IOException
	 */
	/*package*/ static void writeType(Buffer buffer, ObjectOutput out) throws IOException {
		if (buffer.isDirect()) {
			out.writeByte(DIRECT);
		} else {
			out.writeByte(HEAP);
		}
	}
	
	/**
	 * write object to an {@link ObjectOutput}
	 * @param buffer
	 * @param out
	 * @throws IOException
	 */
	public static void writeExternal(ByteBuffer buffer, ObjectOutput out) throws IOException {
		writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		// Writes the full capacity with absolute gets, ignoring position and limit, which both
		// remain unchanged.
		for(int i = 0; i < capacity; i++) {
			out.writeByte(buffer.get(i));
		}
	}
	
	/**
	 * write object to an {@link ObjectOutput}
	 * @param buffer
	 * @param out
	 * @throws IOException
	 */
	public static void writeExternal(ShortBuffer buffer, ObjectOutput out) throws IOException {
		writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for(int i = 0; i < capacity; i++) {
			out.writeShort(buffer.get(i));
		}
	}
	
	/**
	 * write object to an {@link ObjectOutput}
	 * @param buffer
	 * @param out
	 * @throws IOException
	 */
	public static void writeExternal(IntBuffer buffer, ObjectOutput out) throws IOException {
		writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for(int i = 0; i < capacity; i++) {
			out.writeInt(buffer.get(i));
		}
	}

	/**
	 * write object to an {@link ObjectOutput}
	 * @param buffer
	 * @param out
	 * @throws IOException
	 */
	public static void writeExternal(LongBuffer buffer, ObjectOutput out) throws IOException {
		writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for(int i = 0; i < capacity; i++) {
			out.writeLong(buffer.get(i));
		}
	}
	
	/**
	 * write object to an {@link ObjectOutput}
	 * @param buffer
	 * @param out
	 * @throws IOException
	 */
	public static void writeExternal(DoubleBuffer buffer, ObjectOutput out) throws IOException {
		writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for(int i = 0; i < capacity; i++) {
			out.writeDouble(buffer.get(i));
		}
	}
	
	/**
	 * write object to an {@link ObjectOutput}
	 * @param buffer
	 * @param out
	 * @throws IOException
	 */
	public static void writeExternal(FloatBuffer buffer, ObjectOutput out) throws IOException {
		writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for(int i = 0; i < capacity; i++) {
			out.writeFloat(buffer.get(i));
		}
	}
	
	/**
	 * The type tag and capacity must be read in the same order writeExternal wrote them; an
	 * unknown tag throws IllegalStateException.
	 */
	public static ByteBuffer readExternalByte(ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		
		ByteBuffer buffer;
		
		switch(type) {
		case HEAP:
			buffer = ByteBuffer.allocate(capacity);
			break;
		case DIRECT:
			buffer = ByteBuffer.allocateDirect(capacity);
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:"+type);
		}
			
		for(int i = 0; i < capacity; i++) {
			buffer.put(i, in.readByte());
		}
		
		return buffer;
	}

	public static ShortBuffer readExternalShort(ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		
		ShortBuffer buffer;
		
		switch(type) {
		case HEAP:
			buffer = ShortBuffer.allocate(capacity);
			break;
		case DIRECT:
			// Capacity is in elements, so the backing byte buffer needs two bytes per short;
			// capacity times 2 can overflow int for very large counts.
			ByteBuffer bb = ByteBuffer.allocateDirect(capacity*2);
			buffer = bb.asShortBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:"+type);
		}
			
		for(int i = 0; i < capacity; i++) {
			buffer.put(i, in.readShort());
		}
		
		return buffer;
	}

	public static IntBuffer readExternalInt(ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		
		IntBuffer buffer;
		
		switch(type) {
		case HEAP:
			buffer = IntBuffer.allocate(capacity);
			break;
		case DIRECT:
			ByteBuffer bb = ByteBuffer.allocateDirect(capacity*4);
			buffer = bb.asIntBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:"+type);
		}
			
		for(int i = 0; i < capacity; i++) {
			buffer.put(i, in.readInt());
		}
		
		return buffer;
	}

	public static LongBuffer readExternalLong(ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		
		LongBuffer buffer;
		
		switch(type) {
		case HEAP:
			buffer = LongBuffer.allocate(capacity);
			break;
		case DIRECT:
			ByteBuffer bb = ByteBuffer.allocateDirect(capacity*8);
			buffer = bb.asLongBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:"+type);
		}
			
		for(int i = 0; i < capacity; i++) {
			buffer.put(i, in.readLong());
		}
		
		return buffer;
	}
	
	public static DoubleBuffer readExternalDouble(ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		
		DoubleBuffer buffer;
		
		switch(type) {
		case HEAP:
			buffer = DoubleBuffer.allocate(capacity);
			break;
		case DIRECT:
			ByteBuffer bb = ByteBuffer.allocateDirect(capacity*8);
			buffer = bb.asDoubleBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:"+type);
		}
			
		for(int i = 0; i < capacity; i++) {
			buffer.put(i, in.readDouble());
		}
		
		return buffer;
	}
	
	public static FloatBuffer readExternalFloat(ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		
		FloatBuffer buffer;
		
		switch(type) {
		case HEAP:
			buffer = FloatBuffer.allocate(capacity);
			break;
		case DIRECT:
			ByteBuffer bb = ByteBuffer.allocateDirect(capacity*4);
			buffer = bb.asFloatBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:"+type);
		}
			
		for(int i = 0; i < capacity; i++) {
			buffer.put(i, in.readFloat());
		}
		
		return buffer;
	}
	

}
