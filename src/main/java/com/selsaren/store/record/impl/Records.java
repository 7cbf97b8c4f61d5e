package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.selection.ISelection;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Static helpers on records: copies, transfers, comparisons, hash codes, default values, and the
 * providers of the dictionaries of the fields of a record.
 */
public class Records {

	/** Utility class */
	protected Records() {
	}

	/**
	 * Gives the dictionary of each field of a record, by field index.
	 */
	public static interface IDictionaryProvider {

		/**
		 * @param fieldIndex the index of a field
		 * @return the dictionary of the field, or null when the field is not dictionarized
		 */
		IDictionary<?> getDictionary(int fieldIndex);
	}

	/**
	 * Dictionary provider over an array holding the dictionary of each field, null for the fields
	 * without dictionary.
	 */
	public static class DictionaryProviderFromArray implements IDictionaryProvider {

		/** The dictionaries, by field index */
		protected final IDictionary<?>[] dictionaries;

		/**
		 * Constructor
		 *
		 * @param dictionaries the dictionaries, by field index
		 */
		public DictionaryProviderFromArray(IDictionary<?>[] dictionaries) {
			this.dictionaries = dictionaries;
		}

		@Override
		public IDictionary<?> getDictionary(int fieldIndex) {
			return dictionaries[fieldIndex];
		}
	}

	/**
	 * Dictionary provider for the fields of a selection: each field follows its path from the base
	 * store of the selection to the store that holds it, and takes that field's dictionary.
	 */
	public static class DictionaryProviderFromSelection implements IDictionaryProvider {

		/** The selection */
		protected final ISelection selection;

		/** The metadata of the schema of the selection */
		protected final IDatastoreSchemaMetadata metadata;

		/** The dictionaries of the schema */
		protected final ISchemaDictionaryProvider dictionaries;

		/**
		 * Constructor
		 *
		 * @param selection the selection
		 * @param metadata the metadata of the schema
		 * @param dictionaries the dictionaries of the schema
		 */
		public DictionaryProviderFromSelection(ISelection selection, IDatastoreSchemaMetadata metadata, ISchemaDictionaryProvider dictionaries) {
			this.selection = selection;
			this.metadata = metadata;
			this.dictionaries = dictionaries;
		}

		@Override
		public IDictionary<?> getDictionary(int fieldIndex) {
			// The expression of a selection field is a path split on "/": "a/b/c" gives the parts
			// "a", "b" and "c", followed from the base store. The split and lookup run again on
			// every call; nothing is cached.
			final String[] path = selection.getFields().get(fieldIndex).getExpression().split("/");
			return SchemaHelper.getDictionary(path, metadata.getStoreMetadata(selection.getBaseStore()), dictionaries);
		}
	}

	/**
	 * Copies a record into a new record of its format.
	 *
	 * @param record the record to copy
	 * @return the copy
	 */
	public static IWritableRecord copy(IRecordReader record) {
		final IRecordFormat format = record.getFormat();
		final IWritableRecord copy = format.newRecord();
		for (int f = 0; f < format.getFieldCount(); ++f) {
			copy(record, copy, f, f);
		}
		return copy;
	}

	/**
	 * Copies one field of a record into a field of another record. Fields of the same primitive
	 * type are copied without boxing.
	 *
	 * @param source the record to read
	 * @param target the record to write
	 * @param sourceField the field to read
	 * @param targetField the field to write
	 */
	public static void copy(IRecordReader source, IWritableRecord target, int sourceField, int targetField) {
		// The unboxed path needs three things: a target type stored as a primitive, source and
		// target of the same physical type, and a non-null source. Anything else, such as an int
		// copied into a long field or a null value, goes through read and write so the conversion
		// or the null is kept.
		final int type = target.getFormat().getType(targetField);
		if (Types.storedAsPrimitive(type) && Types.getPhysicalType(source.getFormat().getType(sourceField)) == Types.getPhysicalType(type)
				&& !source.isNull(sourceField)) {
			switch (Types.getPhysicalType(type)) {
			case Types.PHYSICAL_BOOLEAN:
				target.writeBoolean(targetField, source.readBoolean(sourceField));
				return;
			case Types.PHYSICAL_INT:
				target.writeInt(targetField, source.readInt(sourceField));
				return;
			case Types.PHYSICAL_LONG:
				target.writeLong(targetField, source.readLong(sourceField));
				return;
			case Types.PHYSICAL_FLOAT:
				target.writeFloat(targetField, source.readFloat(sourceField));
				return;
			// Every physical type not listed above lands here and is read and written as a double.
			default:
				target.writeDouble(targetField, source.readDouble(sourceField));
				return;
			}
		}
		target.write(targetField, source.read(sourceField));
	}

	/**
	 * Copies a row of a block into a row of a writable block with the same fields, between
	 * {@link IWritableRecordBlock#writeStarted(int)} and {@link IWritableRecordBlock#writeComplete(int)}.
	 *
	 * @param from the block to read
	 * @param fromRow the row to read
	 * @param to the block to write
	 * @param toRow the row to write
	 */
	public static void transfer(IRecordBlock<?> from, int fromRow, IWritableRecordBlock<?> to, int toRow) {
		// The format of the source block drives the types of both blocks, so the target must have
		// the same fields in the same order.
		final IRecordFormat format = from.getRecordFormat();
		// Every field write happens between writeStarted and writeComplete, even when the format
		// has no fields.
		to.writeStarted(toRow);
		for (int f = 0; f < format.getFieldCount(); ++f) {
			final int type = format.getType(f);
			// A null primitive goes through the boxed write so the target stores a null, not the
			// primitive default.
			if (!Types.storedAsPrimitive(type) || from.isNull(fromRow, f)) {
				to.write(toRow, f, from.read(fromRow, f));
				continue;
			}
			switch (Types.getPhysicalType(type)) {
			case Types.PHYSICAL_BOOLEAN:
				to.writeBoolean(toRow, f, from.readBoolean(fromRow, f));
				break;
			case Types.PHYSICAL_INT:
				to.writeInt(toRow, f, from.readInt(fromRow, f));
				break;
			case Types.PHYSICAL_LONG:
				to.writeLong(toRow, f, from.readLong(fromRow, f));
				break;
			case Types.PHYSICAL_FLOAT:
				to.writeFloat(toRow, f, from.readFloat(fromRow, f));
				break;
			default:
				to.writeDouble(toRow, f, from.readDouble(fromRow, f));
			}
		}
		to.writeComplete(toRow);
	}

	/**
	 * Reads all the fields of a record into a tuple, by field index.
	 *
	 * @param record the record
	 * @param tuple the tuple, at least as long as the record
	 */
	public static void transfer(IRecordReader record, Object[] tuple) {
		// The tuple must have at least as many entries as the record has fields, or this throws
		// ArrayIndexOutOfBoundsException. Extra entries are left untouched.
		for (int f = 0, n = record.getFormat().getFieldCount(); f < n; ++f) {
			tuple[f] = record.read(f);
		}
	}

	/**
	 * Hands all the fields of a record to an acceptor, by field index, without boxing the
	 * primitive ones.
	 *
	 * @param record the record
	 * @param acceptor the acceptor
	 */
	public static void transfer(IRecordReader record, IRecordAcceptor acceptor) {
		final IRecordFormat format = record.getFormat();
		final int n = format.getFieldCount();
		// The acceptor learns the field count before the first write and gets transferComplete
		// after the last one.
		acceptor.transferStarted(n);
		for (int f = 0; f < n; ++f) {
			final int type = format.getType(f);
			if (!Types.storedAsPrimitive(type) || record.isNull(f)) {
				acceptor.write(f, record.read(f));
				continue;
			}
			switch (Types.getPhysicalType(type)) {
			case Types.PHYSICAL_BOOLEAN:
				acceptor.writeBoolean(f, record.readBoolean(f));
				break;
			case Types.PHYSICAL_INT:
				acceptor.writeInt(f, record.readInt(f));
				break;
			case Types.PHYSICAL_LONG:
				acceptor.writeLong(f, record.readLong(f));
				break;
			case Types.PHYSICAL_FLOAT:
				acceptor.writeFloat(f, record.readFloat(f));
				break;
			default:
				acceptor.writeDouble(f, record.readDouble(f));
			}
		}
		acceptor.transferComplete();
	}

	/**
	 * Reads a record into a new tuple, replacing the positions of the dictionarized fields by
	 * their values.
	 *
	 * @param record the record
	 * @param dictionaries the dictionaries of the fields of the record, or null
	 * @return the values of the record, by field index
	 */
	public static Object[] toTuple(IRecordReader record, IDictionaryProvider dictionaries) {
		final Object[] tuple = new Object[record.getFormat().getFieldCount()];
		for (int f = 0; f < tuple.length; ++f) {
			final IDictionary<?> dictionary = dictionaries == null ? null : dictionaries.getDictionary(f);
			// A dictionarized field stores an int position, which the dictionary turns back into
			// the value. With null dictionaries, every field is read as stored.
			tuple[f] = dictionary == null ? record.read(f) : dictionary.read(record.readInt(f));
		}
		return tuple;
	}

	/**
	 * @param a a record
	 * @param b another record
	 * @return whether both records have as many fields, with equal values
	 */
	public static boolean sameContent(IRecordReader a, IRecordReader b) {
		final int n = a.getFormat().getFieldCount();
		// Only the field counts are compared, not the formats. Two records of different formats
		// with equal values have the same content.
		if (n != b.getFormat().getFieldCount()) {
			return false;
		}
		for (int f = 0; f < n; ++f) {
			// deepEquals compares arrays by content, primitive arrays included.
			if (!Objects.deepEquals(a.read(f), b.read(f))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param a a block of records
	 * @param b another block
	 * @return whether both blocks hold records of the same content, in the same order
	 */
	public static boolean sameLists(IRecordBlock<?> a, IRecordBlock<?> b) {
		final Iterator<? extends IRecordReader> ia = a.iterator();
		final Iterator<? extends IRecordReader> ib = b.iterator();
		while (ia.hasNext() && ib.hasNext()) {
			if (!sameContent(ia.next(), ib.next())) {
				return false;
			}
		}
		// When one block is longer than the other, this is false even if the shared prefix
		// matches.
		return !ia.hasNext() && !ib.hasNext();
	}

	/**
	 * @param record a record
	 * @return a hash code of the values of the record, equal for records of the same content
	 */
	public static int hashCode(IRecordReader record) {
		int hash = 1;
		for (int f = 0, n = record.getFormat().getFieldCount(); f < n; ++f) {
			// This is the same scheme as List.hashCode and overflows silently. Two fields hashing
			// to 2 and 3 give 31 * (31 * 1 + 2) + 3 = 1026.
			hash = 31 * hash + valueHashCode(record.read(f));
		}
		return hash;
	}

	/**
	 * @param value a field value, possibly an array
	 * @return its hash code, by content for arrays
	 */
	static int valueHashCode(Object value) {
		if (value != null && value.getClass().isArray()) {
			// Wrapping the value in an Object[] lets deepHashCode take primitive arrays as well.
			// Arrays equal under deepEquals get equal hashes, which keeps this consistent with
			// sameContent.
			return Arrays.deepHashCode(new Object[] { value });
		}
		return Objects.hashCode(value);
	}

	/**
	 * The value a non nullable field of the given type holds when it has no default value of its
	 * own.
	 *
	 * @param type a literal type
	 * @return the global default of the type, or null for arrays and types that no global default
	 *         fits
	 */
	public static Object getGlobalDefaultValue(ILiteralType type) {
		// A null type or an array type has no global default.
		if (type == null || type.isArray()) {
			return null;
		}
		switch (type.getContentType()) {
		case Types.CONTENT_BOOLEAN:
			return IRecordFormat.GLOBAL_DEFAULT_BOOLEAN;
		case Types.CONTENT_INT:
			return IRecordFormat.GLOBAL_DEFAULT_INT;
		case Types.CONTENT_LONG:
			return IRecordFormat.GLOBAL_DEFAULT_LONG;
		case Types.CONTENT_FLOAT:
			return IRecordFormat.GLOBAL_DEFAULT_FLOAT;
		case Types.CONTENT_DOUBLE:
			return IRecordFormat.GLOBAL_DEFAULT_DOUBLE;
		case Types.CONTENT_STRING:
			return IRecordFormat.GLOBAL_DEFAULT_STRING;
		default:
			// GLOBAL_DEFAULT_OBJECT is used only when no content class is known or the content
			// class accepts it. Otherwise the default is null.
			return type.getContentClass() == null || type.getContentClass().isInstance(IRecordFormat.GLOBAL_DEFAULT_OBJECT)
					? IRecordFormat.GLOBAL_DEFAULT_OBJECT
					: null;
		}
	}

}
