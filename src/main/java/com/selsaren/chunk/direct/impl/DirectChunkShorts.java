/*
 * Stores a fixed number of 16-bit values in native memory, two bytes per slot, and returns them as
 * non-negative ints. Java serialization goes through a nested Externalizable proxy that streams
 * the raw bytes and builds a new chunk when read.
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

public final class DirectChunkShorts extends ADirectChunkPrimitiveInteger implements Serializable
{

	private static final long serialVersionUID = 8545748168013416222L;

	public DirectChunkShorts(int chunkSize, INativeMemoryAllocator allocator){
		// The superclass receives a byte count, so chunkSize 10 reserves 20 bytes; capacity()
		// halves it back.
		super(chunkSize << 1, allocator);
	}


	@Override
	public int capacity()
	{
		return size >>> 1;
	}

	@Override
	public boolean isNull(int position)
	{
		return false;
	}

	@Override
	public int readInt(int position)
	{
		assert 0 <= position && position < capacity();
		// The mask makes the read unsigned: a stored short of -1 comes back as 65535, which
		// matches getBoundary().
		return 0xffff & UNSAFE.getShort(address + (position << 1));
	}

	@Override
	public void writeInt(int position, int value)
	{
		assert 0 <= position && position < capacity();
		// Only the low 16 bits are kept, so writing 0x12345 reads back as 0x2345.
		UNSAFE.putShort(address + (position << 1), (short) value);
	}

	@Override
	public int getBoundary()
	{
		return Character.MAX_VALUE;
	}

	@Override
	public int getOrder()
	{
		return 16;
	}


	Object writeReplace() throws ObjectStreamException {
		// Serialization writes the proxy in place of this chunk; its readResolve hands back the
		// rebuilt chunk.
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {
		DirectChunkShorts chunk;


		public Serializer(){
			//needed for externalization
		}

		Serializer(DirectChunkShorts chunk){
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final DirectChunkShorts chunk = this.chunk;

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
			// Rejects lengths a short chunk cannot have. A stream claiming 7 bytes fails here,
			// before any native memory is allocated.
			if (size < 0 || size > Integer.MAX_VALUE || (size & 1L) != 0) {
				throw new InvalidObjectException("Invalid chunk size: " + size);
			}
			final DirectChunkShorts chunk = new DirectChunkShorts((int)(size >>> 1), Chunks.allocator().getNativeMemoryAllocator());

			for(int i = 0; i < size; i++) {
				ADirectChunk.UNSAFE.putByte(chunk.address + i, in.readByte());
			}

			this.chunk = chunk;
		}

	}
}
