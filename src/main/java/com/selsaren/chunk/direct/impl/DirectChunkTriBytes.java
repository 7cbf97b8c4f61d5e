/*
 * Packs each int into three consecutive native bytes, lowest byte first, so a slot holds values
 * from 0 to 0xffffff in three bytes. Reads put the bytes back together with masks. Serialization
 * uses a nested Externalizable proxy that copies the raw bytes and, on read, allocates a new chunk
 * from the default native allocator.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.Chunks;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class DirectChunkTriBytes extends ADirectChunkPrimitiveInteger implements Serializable //represents INTEGERS; just a hack to save a bit of memory
{

	private static final long serialVersionUID = 7861026540351347405L;

	/**
	 * Masks for the low, middle and high byte of a reassembled value; they remove the sign
	 * extension a negative byte gets when widened.
	 */
	protected static final int R = 255;
	protected static final int G = 255 << 8;
	protected static final int B = 255 << 16;


	public DirectChunkTriBytes(int size, INativeMemoryAllocator allocator){
		// size is a slot count: the superclass gets 3 * size bytes, and capacity() divides by
		// three again.
		super(3 * size, allocator);
	}

	@Override
	public int capacity()
	{
		return size / 3;
	}

	@Override
	public boolean isNull(int position)
	{
		return false;
	}

	@Override
	public int readInt(int position)
	{
		assert 0 <= position && position < capacity(): "Position is " + position;
		// The sum is evaluated left to right in long because address is long, so the tripled
		// offset cannot overflow int.
		final long bytePos = address + position + position + position;
		final byte red = UNSAFE.getByte(bytePos);
		final byte green = UNSAFE.getByte(bytePos + 1);
		final byte blue = UNSAFE.getByte(bytePos + 2);
		// Example: bytes 0x56, 0x34, 0x12 give 0x123456.
		return (red & R) | ((green<<8) & G) | ((blue<<16) & B);
	}

	@Override
	public void writeInt(int position, int value)
	{
		assert 0 <= position && position < capacity();
		final long bytePos = address + position + position + position;
		// Bits above 24 are dropped: writing -1 reads back as 0xffffff, and writing 0x01000005
		// reads back as 5.
		UNSAFE.putByte(bytePos, (byte) value);
		UNSAFE.putByte(bytePos + 1, (byte) (value >>>8) );
		UNSAFE.putByte(bytePos +2, (byte) (value >>>16));
	}

	@Override
	public int getBoundary()
	{
		return 0xffffff;
	}

	@Override
	public int getOrder()
	{
		return 24;
	}

	@Override
	protected long getOnHeapMemoryUsed()
	{
		long foot = super.getOnHeapMemoryUsed() + 8; //ref
		foot += 24;
		foot += 8 + size; //data
		return foot;
	}

	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {
		DirectChunkTriBytes chunk;


		public Serializer(){
			//needed for externalization
		}

		Serializer(DirectChunkTriBytes chunk){
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final DirectChunkTriBytes chunk = this.chunk;

			long size = chunk.size;

			out.writeLong(size);

			for(long i = 0; i < size; i++) {
				out.writeByte(ADirectChunk.UNSAFE.getByte(chunk.address + i));
			}
		}

		@Override
		public void readExternal(ObjectInput in)
				throws IOException, ClassNotFoundException {

			long size = in.readLong();
			// Accepts only byte counts divisible by three (9 bytes become 3 slots) and fails
			// before allocating otherwise.
			if (size < 0 || size > Integer.MAX_VALUE || size % 3 != 0) {
				throw new InvalidObjectException("Invalid chunk size: " + size);
			}
			final DirectChunkTriBytes chunk = new DirectChunkTriBytes((int)(size / 3), Chunks.allocator().getNativeMemoryAllocator());

			for(int i = 0; i < size; i++) {
				ADirectChunk.UNSAFE.putByte(chunk.address + i, in.readByte());
			}

			this.chunk = chunk;
		}

	}

}
