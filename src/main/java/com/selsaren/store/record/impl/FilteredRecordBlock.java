/*
 * Presents a read-only view of a record block that exposes only the rows named in a list of
 * underlying row indices, in list order. View row r reads underlying row validRecords[r], so the
 * view's size is the list's length. The iterator does not use random access: it walks the
 * underlying iterator forward and picks out the listed rows. The create factory picks a subclass
 * that also exposes columns when the source is columnar, and that subclass wraps each column so
 * its positions are remapped the same way. The index list is stored by reference, so later changes
 * to it change the view.
 */
package com.selsaren.store.record.impl;

import com.selsaren.chunk.IArray;
import com.selsaren.column.IColumnarTable;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.list.array.TIntArrayList;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class FilteredRecordBlock<RecordType extends IRecordReader> extends ARecordBlock<RecordType> {

	/**
	 * Chooses the columnar variant by a runtime instanceof check, so callers get getColumn support
	 * only when the source block is an IColumnarTable.
	 */
	public static <RecordType extends IRecordReader> FilteredRecordBlock<RecordType> create(IRecordBlock<RecordType> records, TIntArrayList validRecords) {
		if(records instanceof IColumnarTable) {
			return new FilteredColumnarRecordBlock<>(records, validRecords);
		} else {
			return new FilteredRecordBlock<>(records, validRecords);
		}
	}

	protected final IRecordBlock<RecordType> records;
	/**
	 * Holds the underlying row index for each view row; for example, {2, 5, 9} makes view row 1
	 * read underlying row 5.
	 */
	protected final TIntArrayList validRecords;

	protected FilteredRecordBlock(IRecordBlock<RecordType> records, TIntArrayList validRecords) {
		this.records = records;
		this.validRecords = validRecords;
	}

	@Override
	public int size() {
		return validRecords.size();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return records.getRecordFormat();
	}

	@Override
	public boolean isNull(int row, int column) {
		// getQuick does no bounds check against the list's logical size, so callers must keep row
		// below size().
		return records.isNull(validRecords.getQuick(row), column);
	}

	@Override
	public Object read(int row, int column) {
		return records.read(validRecords.getQuick(row), column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return records.readBoolean(validRecords.getQuick(row), column);
	}

	@Override
	public int readInt(int row, int column) {
		return records.readInt(validRecords.getQuick(row), column);
	}

	@Override
	public long readLong(int row, int column) {
		return records.readLong(validRecords.getQuick(row), column);
	}

	@Override
	public double readDouble(int row, int column) {
		return records.readDouble(validRecords.getQuick(row), column);
	}

	@Override
	public float readFloat(int row, int column) {
		return records.readFloat(validRecords.getQuick(row), column);
	}

	@Override
	public Iterator<RecordType> iterator() {
		return new FilteredIterator();
	}

	/**
	 * Each next call advances the underlying iterator until its running index reaches the next
	 * listed row. This works only when the listed indices are strictly ascending; a smaller or
	 * repeated index is never reached, and the walk ends in IllegalStateException.
	 */
	protected class FilteredIterator implements Iterator<RecordType> {
		protected final Iterator<RecordType> underlyingIt = records.iterator();
		protected int underlyingRecordIdx = -1;
		protected int validRecordIdx = -1;

		@Override
		public boolean hasNext() {
			TIntArrayList validRecords = FilteredRecordBlock.this.validRecords;

			int nextValidRecordIdx = validRecordIdx + 1;
			// Iteration stops at the first listed index that is at or past the underlying block's
			// size.
			return nextValidRecordIdx < validRecords.size() && validRecords.getQuick(nextValidRecordIdx) < records.size();
		}

		@Override
		public RecordType next() {
			Iterator<RecordType> underlyingIt = this.underlyingIt;
			TIntArrayList validRecords = FilteredRecordBlock.this.validRecords;

			if(++validRecordIdx >= validRecords.size()) {
				throw new NoSuchElementException();
			}

			int targetNextUnderlyingIdx = validRecords.getQuick(validRecordIdx);
			if(targetNextUnderlyingIdx >= records.size()) {
				throw new NoSuchElementException();
			}

			while(underlyingIt.hasNext()) {
				RecordType rec = underlyingIt.next();

				// Example: with indices {1, 3}, the first next call skips record 0 and returns
				// record 1; the second skips record 2 and returns record 3.
				if(++underlyingRecordIdx == targetNextUnderlyingIdx) {
					return rec;
				}
			}

			// Reached when the underlying iterator runs out before the target index comes up.
			throw new IllegalStateException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is a read-only filtered view");
		}
	}

	@Override
	public boolean isImmutable() {
		// Always reports immutable because the view has no write methods, while markImmutable
		// still forwards to the wrapped block.
		return true;
	}

	@Override
	public void markImmutable() {
		records.markImmutable();
	}

	protected static class FilteredColumnarRecordBlock<RecordType extends IRecordReader> extends FilteredRecordBlock<RecordType> implements IColumnarTable {
		protected final IColumnarTable underlyingTable;

		public FilteredColumnarRecordBlock(IRecordBlock<RecordType> records, TIntArrayList validRecords) {
			super(records, validRecords);
			this.underlyingTable = (IColumnarTable)records;
		}

		@Override
		public List<String> getColumnNames() {
			return underlyingTable.getColumnNames();
		}

		@Override
		public int getColumnIndex(String columnName) {
			return underlyingTable.getColumnIndex(columnName);
		}

		@Override
		public IArray getColumn(int columnIndex) {
			// Each call wraps a fresh FilteredArray whose positions map through the same index
			// list as the rows do.
			return new FilteredArray(underlyingTable.getColumn(columnIndex));
		}

		protected class FilteredArray implements IArray {
			protected final IArray underlyingArray;

			public FilteredArray(IArray array) {
				this.underlyingArray = array;
			}

			@Override
			public boolean isNull(int position) {
				// Unlike the row readers, this uses the bounds-checked get, so a position at or
				// past the list's size throws rather than reading beyond the list's logical size.
				return underlyingArray.isNull(validRecords.get(position));
			}

			@Override
			public Object read(int position) {
				return underlyingArray.read(validRecords.get(position));
			}

			@Override
			public boolean readBoolean(int position) {
				return underlyingArray.readBoolean(validRecords.get(position));
			}

			@Override
			public int readInt(int position) {
				return underlyingArray.readInt(validRecords.get(position));
			}

			@Override
			public long readLong(int position) {
				return underlyingArray.readLong(validRecords.get(position));
			}

			@Override
			public double readDouble(int position) {
				return underlyingArray.readDouble(validRecords.get(position));
			}

			@Override
			public float readFloat(int position) {
				return underlyingArray.readFloat(validRecords.get(position));
			}
		}
	}
}
