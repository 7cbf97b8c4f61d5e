package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordMapper;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;

/**
 * Default {@link IRecordMapper} implementation.
 *
 */
public class RecordReaderMapper extends ARecordReader implements IRecordMapper {

	protected IRecordReader underlying;
	/**
	 * Null for RecordMapper, whose getFormat therefore returns null.
	 */
	protected final IRecordFormat format;
	/**
	 * Entry i is the underlying field index for mapped field i; -1 marks a field with no source,
	 * and read methods must not be called for such entries.
	 */
	protected int[] mapping;


	/**
	 * Constructor.
	 *
	 * @param format the format of the mapped record
	 * @param mapping for each field, the index of the field in the underlying reader
	 */
	public RecordReaderMapper(IRecordFormat format, final int[] mapping) {
		super();
		this.mapping = mapping;
		this.format = format;
	}


	@Override
	public IRecordMapper setUnderlying(IRecordReader underlying) {
		this.underlying = underlying;
		return this;
	}


	@Override
	public void transfer(Object[] tuple) {
		throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
	}


	@Override
	public void transfer(IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
	}


	@Override
	public IRecordFormat getFormat() {
		return format;
	}


	@Override
	public Object read(int fieldIndex) {
		return underlying.read(mapping[fieldIndex]);
	}


	@Override
	public int readInt(int fieldIndex) {
		return underlying.readInt(mapping[fieldIndex]);
	}


	@Override
	public long readLong(int fieldIndex) {
		return underlying.readLong(mapping[fieldIndex]);
	}


	@Override
	public float readFloat(int fieldIndex) {
		return underlying.readFloat(mapping[fieldIndex]);
	}


	@Override
	public double readDouble(int fieldIndex) {
		return underlying.readDouble(mapping[fieldIndex]);
	}


	@Override
	public boolean readBoolean(int fieldIndex) {
		return underlying.readBoolean(mapping[fieldIndex]);
	}


	@Override
	public int readHashCode(int fieldIndex) {
		return underlying.readHashCode(mapping[fieldIndex]);
	}


	@Override
	public boolean isNull(int fieldIndex) {
		return underlying.isNull(mapping[fieldIndex]);
	}


	@Override
	public String toString() {
		if (null == underlying) {
			return "[underlying=null]";
		}

		final StringBuilder builder = new StringBuilder();
		builder.append('[');
		for (int i = 0; i < mapping.length; ++i) {
			if (i > 0) {
				// Unmapped fields print as "_" so that read is never called with -1.
				if (mapping[i] < 0) {
					builder.append(",_");
				} else {
					builder.append(", ").append(read(i));
				}
			} else {
				if (mapping[i] < 0) {
					builder.append("_");
				} else {
					builder.append(read(i));
				}
			}
		}

		builder.append(']');
		return builder.toString();
	}

	/**
	 * Specialized {@link IRecord}
	 *
	 */
	public static class RecordMapper extends RecordReaderMapper implements IRecord {

		/**
		 * @param mapping for each field, the index of the field in the underlying record
		 * @param record the underlying record
		 */
		public RecordMapper(int[] mapping, IRecord record) {
			// The format is left null, and the underlying record is fixed here because
			// setUnderlying is blocked.
			super(null, mapping);
			this.underlying = record;
		}

		@Override
		public IRecordMapper setUnderlying(IRecordReader underlying) {
			throw new IllegalStateException("The underlying record cannot be set.");
		}

	}

	/**
	 * Creates an index mapping where position {@code toIndex[i]} maps to {@code fromIndex[i]},
	 * all other positions being set to -1.
	 *
	 * @param length Length of the index mapping to create
	 * @param fromIndex Vector of values of the index to set
	 * @param toIndex Vector of index to be set
	 * @return the mapping
	 */
	public static int[] createMapping(final int length, int[] fromIndex, int[] toIndex) {
		final int[] mapping = new int[length];
		// Positions not named in toIndex stay -1. Example: length 3, fromIndex {5}, toIndex {1}
		// give {-1, 5, -1}.
		Arrays.fill(mapping, -1);
		for (int i = 0; i < toIndex.length; ++i) {
			mapping[toIndex[i]] = fromIndex[i];
		}

		return mapping;
	}


	@Override
	public IRecord clone() {
		try {
			// The clone wraps a clone of the underlying reader with the same mapping array, which
			// is shared and not copied.
			return new RecordMapper(mapping, underlying.clone());
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Specialized {@link IRecordMapper} that doesn't change the fields order
	 *
	 */
	public static class IdentityRecordMapper implements IRecordMapper {

		/**
		 * Underlying reader
		 */
		protected IRecordReader underlying;

		@Override
		public IRecordMapper setUnderlying(IRecordReader underlying) {
			this.underlying = underlying;
			return this;
		}

		@Override
		public boolean isNull(final int position) {
			return underlying.isNull(position);
		}

		@Override
		public IRecord clone() {
			try {
				return underlying.clone();
			} catch (Throwable e) {
				throw rethrow(e);
			}
		}

		@Override
		public Object read(final int position) {
			return underlying.read(position);
		}

		@Override
		public IRecordFormat getFormat() {
			throw new UnsupportedOperationException("TODO if really needed, currently there is no use case.");
		}

		@Override
		public boolean readBoolean(final int position) {
			return underlying.readBoolean(position);
		}

		@Override
		public void transfer(Object[] tuple) {
			underlying.transfer(tuple);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			underlying.transfer(acceptor);
		}

		@Override
		public int readHashCode(final int fieldIndex) {
			return underlying.readHashCode(fieldIndex);
		}

		@Override
		public int readInt(final int position) {
			return underlying.readInt(position);
		}

		@Override
		public Object read(final String fieldName) {
			return underlying.read(fieldName);
		}

		@Override
		public long readLong(final int position) {
			return underlying.readLong(position);
		}

		@Override
		public double readDouble(final int position) {
			return underlying.readDouble(position);
		}

		@Override
		public float readFloat(final int position) {
			return underlying.readFloat(position);
		}

	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked generic cast lets checked throwables pass without being declared; the
		// return type lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}
