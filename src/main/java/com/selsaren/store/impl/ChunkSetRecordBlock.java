/*
 * Fixed-capacity record block over transient chunks created for every field of the record format,
 * with no single-value columns. Rows are filled through copy or the inherited write methods.
 * writeComplete raises the size to one past the highest completed row. Iteration walks rows 0 to
 * size-1 with a single reused reader, and clear resets all chunks and the size. The immutable flag
 * is stored for callers to query.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.ChunkRecordReader;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Iterator;

public class ChunkSetRecordBlock extends ChunkSet implements IWritableRecordBlock<IRecordReader> {

	protected final IRecordFormat recordFormat;
	protected int size = 0;
	/**
	 * see {@link #markImmutable()}
	 */
	protected boolean immutable;

	public ChunkSetRecordBlock(IRecordFormat recordFormat, int chunkSize) {
		// The empty map means no field becomes a single-value column.
		super(recordFormat, chunkSize, createTransientChunks(recordFormat, chunkSize, null, new TIntIntHashMap()));
		this.recordFormat = recordFormat;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return recordFormat;
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		return new ChunkSetRecordBlockIterator();
	}

	@Override
	public void ensureCapacity(int capacity) {
		// Capacity is fixed at construction. Requests up to physicalChunkSize pass, and anything
		// larger throws.
		if (capacity > this.physicalChunkSize) {
			throw new UnsupportedOperationException("Cannot change the capacity of a record block. Capacity is " + this.physicalChunkSize);
		}
	}

	@Override
	public int getCapacity() {
		return this.physicalChunkSize;
	}

	@Override
	public void clear() {
		for (int i = 0; i < this.chunks.length; ++i) {
			this.chunks[i].reset();
		}
		this.size = 0;
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] fromFields, int toRow, int[] toFields) {
		// Call ensureCapacity here to ensure there is room to insert the new row
		this.ensureCapacity(toRow);

		assert fromFields.length == toFields.length;

		final int numFields = fromFields.length;

		IRecordFormat format = getRecordFormat();

		for (int i = 0; i < numFields; ++i) {
			int fromField = fromFields[i];
			int toField = toFields[i];
			int toFieldType = format.getType(toField);
			// A nullable target field gets null when the source reads null, before any typed read
			// is tried.
			if (Types.isNullable(toFieldType) && sourceRecord.read(fromField) == null) {
				write(toRow, toField, null);
			} else {
				// Dispatch on the physical type code of the target field
				switch (Types.getPhysicalType(toFieldType)) {
					case 0:
						writeBoolean(toRow, toField, sourceRecord.readBoolean(fromField));
						break;
					case 48:
						writeInt(toRow, toField, sourceRecord.readInt(fromField));
						break;
					case 80:
						writeFloat(toRow, toField, sourceRecord.readFloat(fromField));
						break;
					case 64:
						writeLong(toRow, toField, sourceRecord.readLong(fromField));
						break;
					case 96:
						writeDouble(toRow, toField, sourceRecord.readDouble(fromField));
						break;
					case 128:
					case 144:
						write(toRow, toField, sourceRecord.read(fromField));
						break;
					default:
						throw new QuartetRuntimeException("Unsupported type " + toFieldType);
				}
			}
		}
	}

	@Override
	public void writeStarted(int row) {
		// Do nothing
	}

	@Override
	public void writeComplete(int row) {
		// Example: with size 3, row 1 leaves size at 3, while row 5 sets it to 6. Rows between the
		// old size and row 5 then count as present even if never written.
		int targetSize = row + 1;
		if (this.size < targetSize) {
			this.size = targetSize;
		}
	}


	@Override
	public SparseChunkSet toSparseChunkSet(IChunk<?>[] underlyings, IRowMapping mapping, int newChunkSize, int numFreeRows) {
		throw new UnsupportedOperationException();
	}

	protected class ChunkSetRecordBlockIterator implements Iterator<IRecordReader> {

		protected int currentPosition = -1;
		protected final ChunkRecordReader reader;

		public ChunkSetRecordBlockIterator() {
			// Every next call returns this same reader, so a record obtained earlier shows the new
			// row after the following next.
			this.reader = new ChunkRecordReader(ChunkSetRecordBlock.this.recordFormat, ChunkSetRecordBlock.this);
		}

		@Override
		public boolean hasNext() {
			// The position starts at -1, so the first next reads row 0.
			return this.currentPosition + 1 < ChunkSetRecordBlock.this.size();
		}

		@Override
		public IRecordReader next() {
			this.reader.setRow(++this.currentPosition);
			return reader;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("read only iterator");
		}
	}

	@Override
	public void markImmutable() {
		immutable = true;
		
	}

	@Override
	public boolean isImmutable() {
		return immutable;
	}

}
