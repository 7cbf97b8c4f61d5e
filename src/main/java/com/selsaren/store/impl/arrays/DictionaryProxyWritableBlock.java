/*
 * Presents one row of a writable record block as a single array. Each call addresses the current
 * block and row: it encodes dictionarized positions to int codes on write and decodes them on
 * read, and other positions pass through with their own type. Block and row are plain mutable
 * fields, so one instance can move from row to row with setRow, which returns the instance for
 * chaining. Adds read the decoded value, sum it and write the result back through the mapping.
 * Both setters must be called before use, because the row defaults to 0 and the block to null.
 */
package com.selsaren.store.impl.arrays;

import com.selsaren.chunk.IWritableArray;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Writable array view over one row of a record block, mapping the values of dictionarized
 * fields through their dictionary. The block and the row are set afterwards through
 * {@link #setBlock} and {@link #setRow}.
 */
public class DictionaryProxyWritableBlock implements IWritableArray {

	/**
	 * Indexed by field position; a null entry means the field is stored raw in the block.
	 */
	protected final IWritableDictionary<Object>[] dictionnaries;

	protected IWritableRecordBlock<? extends IRecordReader> block;

	/**
	 * Every read and write addresses this row of the block, so changing it retargets the view
	 * without creating new objects.
	 */
	protected int row;
	protected final IRecordFormat format;

	public DictionaryProxyWritableBlock(IWritableDictionary<Object>[] dictionnaries, IRecordFormat format) {
		this.dictionnaries = dictionnaries;
		this.format = format;
	}

	@Override
	public void writeLong(int position, long value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			block.writeLong(row, position, value);
		} else {
			block.writeInt(row, position, dic.mapLong(value));
		}
	}

	@Override
	public void writeInt(int position, int value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			block.writeInt(row, position, value);
		} else {
			block.writeInt(row, position, dic.mapInt(value));
		}
	}

	@Override
	public void writeFloat(int position, float value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			block.writeFloat(row, position, value);
		} else {
			block.writeInt(row, position, dic.mapFloat(value));
		}
	}

	@Override
	public void writeDouble(int position, double value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			block.writeDouble(row, position, value);
		} else {
			block.writeInt(row, position, dic.mapDouble(value));
		}
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			block.writeBoolean(row, position, value);
		} else {
			block.writeInt(row, position, dic.map(value));
		}
	}

	@Override
	public void write(int position, Object value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (null == value) {
			Object defaultValue = format.getDefault(position);
			if (dic == null) {
				block.write(row, position, defaultValue);
			} else {
				// The format's default for a dictionarized field is written as the code itself,
				// without mapping, so it must be an int.
				block.writeInt(row, position, (int) defaultValue);
			}
		} else {
			if (dic == null) {
				block.write(row, position, value);
			} else {
				block.writeInt(row, position, dic.map(value));
			}
		}
	}

	@Override
	public void addLong(int position, long addedValue) {
		// Works on decoded values. If code 1 decodes to 4 and 3 is added, the code mapped for 7 is
		// written, which can differ from code 1.
		writeLong(position, addedValue + readLong(position));
	}

	@Override
	public void addInt(int position, int addedValue) {
		writeInt(position, addedValue + readInt(position));
	}

	@Override
	public void addFloat(int position, float addedValue) {
		writeFloat(position, addedValue + readFloat(position));
	}

	@Override
	public void addDouble(int position, double addedValue) {
		writeDouble(position, addedValue + readDouble(position));
	}

	@Override
	public long readLong(int position) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			return block.readLong(row, position);
		} else {
			// Typed reads here use the dictionary's own typed read methods instead of casting the
			// boxed value; only readBoolean casts.
			return dic.readLong(block.readInt(row, position));
		}
	}

	@Override
	public int readInt(int position) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			return block.readInt(row, position);
		} else {
			return dic.readInt(block.readInt(row, position));
		}
	}

	@Override
	public float readFloat(int position) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			return block.readFloat(row, position);
		} else {
			return dic.readFloat(block.readInt(row, position));
		}
	}

	@Override
	public double readDouble(int position) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			return block.readDouble(row, position);
		} else {
			return dic.readDouble(block.readInt(row, position));
		}
	}

	@Override
	public boolean readBoolean(int position) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			return block.readBoolean(row, position);
		} else {
			return (boolean) dic.read(block.readInt(row, position));
		}
	}

	@Override
	public Object read(int position) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			return block.read(row, position);
		} else {
			return dic.read(block.readInt(row, position));
		}
	}

	@Override
	public boolean isNull(int position) {
		// Null checks ignore the dictionary and ask the block directly.
		return block.isNull(row, position);
	}

	public DictionaryProxyWritableBlock setRow(int row) {
		this.row = row;
		return this;
	}

	public void setBlock(IWritableRecordBlock<? extends IRecordReader> block) {
		this.block = block;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Only the dictionaries are reported; the block's memory is not added as a child here.
		IMemoryStatisticBuilder b = new MemoryStatisticBuilder();
		for(int i=0;i<dictionnaries.length;++i)
		{
			// fields without a dictionary have a null entry
			if (dictionnaries[i] != null) {
				b.withChild(dictionnaries[i].getMemoryStatistic());
			}
		}
		b.withCreatorClass(getClass());
		return b.build();
	}

}
