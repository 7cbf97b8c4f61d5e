/*
 * Renders datastore contents as fixed-width text tables built with TableBuilder, covering store
 * records, dictionaries, store and partition sizes, cursor rows and references. Each printing
 * method creates its own table on a stream, which is System.out or a given OutputStream. It calls
 * startTable with the column widths, adds title, header cells and line separators, then data rows,
 * and finishes with endTableAndPrint. The shorter overloads pick the most recent version, default
 * flags or standard output and delegate. The helper methods build the type, index and header
 * strings and merge row arrays, and no state is shared between calls.
 */
package com.selsaren.store.impl;

import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.plan.impl.ARecordProcedure;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IReferenceVersion;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class allowing to pretty print a full Datastore instance.
 */
public class SchemaPrinter {
	/** Symbol for line storage. */
	protected static final char LINE_STORAGE = '▤';
	/** Symbol for column storage. */
	protected static final char COLUMN_STORAGE = '▥';

	/**
	 * Prints one table row per index of the record set to System.out, using 15-character columns,
	 * one per field of the store's record format. A null record at an index is shown as a centered
	 * message naming that index. Any other record is decoded into a tuple through the store's
	 * dictionaries.
	 */
	public static void printLiteralRecordSet(IMultiVersionDatastoreSchema schema, IMultiVersionStore store, IRecordSetView records) {

		int fieldWidth = 15;
		int[] widths = new int[store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount()];
		Arrays.fill(widths, fieldWidth);
		ITableBuilder  tb = new TableBuilder(System.out);
		tb.startTable(widths);


		for (int i = 0; i < records.size(); i++) {
			IRecordReader record = records.read(i);

			if (record == null) {
				tb.addCenteredCell("null at index " + i);
			} else {
				//build tuple
				Records.IDictionaryProvider dictionaryProcecure = schema.getDictionaries().getStoreDictionaries(store.getMetadata().getId());
				Object[] tuple = Records.toTuple(record, dictionaryProcecure );
				tb.addCells(ITableBuilder.Orientation.LEFT, tuple);
			}


			// A separator follows every row, including the centered null-index rows.
			tb.addLineSeparator();
		}
		tb.endTableAndPrint();
	}

	/**
	 * Prints a store state to the standard output.
	 *
	 * @param d
	 *            Datastore whose latest version we're looking at
	 * @param storeName
	 *            Store we're printing
	 */
	public static void printStore(IDatastore d, String storeName) {
		// Resolves the datastore to its most recent version and prints to standard output without
		// a line-number column.
		printStore(d.getMostRecentVersion(), storeName, false);
	}

	/**
	 * Prints a store state to the standard output.
	 *
	 * @param d
	 *            Datastore Version to print from
	 * @param storeName
	 *            Name of the store to print
	 * @param printLineNumber
	 *            Whether to print line numbers
	 */
	public static void printStore(IDatastoreVersion d, String storeName, boolean printLineNumber) {
		printStore(d, storeName, printLineNumber, System.out);
	}

	/**
	 * Prints a store state to a stream.
	 *
	 * @param d
	 *            Datastore Version to print from
	 * @param storeName
	 *            Name of the store to print
	 * @param printLineNumber
	 *            Whether to print line numbers
	 *
	 * @param out
	 *            OutputStream to print to
	 */
	public static void printStore(IDatastoreVersion d, String storeName, boolean printLineNumber, OutputStream out) {
		// The store is resolved before anything is written, so an unknown name raises
		// IllegalArgumentException and leaves the stream untouched.
		IStoreVersion store = d.getSchema().getStore(storeName);
		if (store == null) {
			throw new IllegalArgumentException(SchemaHelper.unknownStoreMessage(d.getSchema().getMetadata(), storeName));
		}
		final IStoreFormat storeFormat = store.getMetadata().getStoreFormat();

		// The line-number column is appended after the real fields, so a store with 4 fields
		// printed with line numbers gets 5 columns.
		int numberOfFields = storeFormat.getRecordFormat().getFieldCount() + (printLineNumber ? 1 : 0);

		int fieldWidth = 15;

		ITableBuilder tableBuilder = new TableBuilder(out);
		int[] widths = new int[numberOfFields];
		Arrays.fill(widths, 15);
		tableBuilder.startTable(widths);
		// The title is a single centered cell combining the store name and the version's epoch id.
		tableBuilder.addCenteredCell(buildStoreHeader(storeFormat.getStoreName(), d.getEpochId()));




		// columnNames and the meta and index rows span every table column, while fieldNames holds
		// only real store fields, because it becomes the query projection.
		String[] columnNames = new String[numberOfFields];
		String[] fieldNames = new String[storeFormat.getRecordFormat().getFieldCount()];
		Object[] fieldMetas = new Object[numberOfFields];
		Object[] fieldIndexes = new Object[numberOfFields];

		for (int fieldIndex = 0; fieldIndex < storeFormat.getRecordFormat().getFieldCount(); fieldIndex++) {
			columnNames[fieldIndex] = storeFormat.getRecordFormat().getFieldName(fieldIndex);
			fieldNames[fieldIndex] = columnNames[fieldIndex];
			fieldMetas[fieldIndex] = buildFieldMeta(storeFormat.getRecordFormat().getType(fieldIndex));
			// Passing true marks key fields with "K" in the index row, in addition to the primary
			// and secondary index markers.
			fieldIndexes[fieldIndex] = buildFieldIndexes(store, fieldIndex, true);
		}


		// The extra column gets a "line number" header and empty meta and index cells, so all
		// three header rows stay as wide as the table.
		if(printLineNumber) {
			columnNames[storeFormat.getRecordFormat().getFieldCount()] = "line number";
			fieldMetas[storeFormat.getRecordFormat().getFieldCount()] = "";
			fieldIndexes[storeFormat.getRecordFormat().getFieldCount()] = "";
		}

		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.LEFT, (Object[]) columnNames);

		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.LEFT, fieldMetas);
		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.LEFT, fieldIndexes);
		tableBuilder.addLineSeparator();


		// The always-true condition selects every record, and the projection lists the fields in
		// record-format order, so values line up with the header columns.
		ICursor result = d.execute(
				new RecordQuery(storeName, BaseConditions.True(), Arrays.asList(fieldNames))
				);




		boolean empty = true;
		while (result.next()) {

			int row = result.getCurrentRow();
			IRecordReader record = result.getRecord();
			// values is sized to the full column count, so when line numbers are on, one slot
			// beyond the record's fields stays spare.
			Object[] values = new Object[numberOfFields];
			try {
				record.transfer(values);
			} catch (ClassCastException e) {
				throw new RuntimeException("When printing store " + store.getMetadata().getName() + " could not transfer record " + record, e);
			}
			Object[] content = new Object[numberOfFields];
			// With line numbers on, the copy stops one column early. For example, 5 columns copy
			// indexes 0 to 3, and the row id fills index 4.
			int limit = printLineNumber ? numberOfFields - 1 : numberOfFields;
			for (int i = 0; i < limit; i++) {
				content[i] = values[i];
			}

			if (printLineNumber) {
				// The row number is the cursor's current row id, not a running count of printed
				// rows.
				content[numberOfFields - 1] = row;
			}

			tableBuilder.addCells(
					ITableBuilder.Orientation.LEFT,
					content);



			empty = false;
		}

		// empty stays true only when the cursor returned no rows, in which case a centered message
		// replaces the data rows.
		if (empty) {
			tableBuilder.addCenteredCell("Store is empty");

		}


		tableBuilder.endTableAndPrint();


	}

	/**
	 * Prints all stores state to the standard output.
	 *
	 * @param d
	 *            Datastore to print
	 */
	public static void printStores(IDatastore d) {
		// Prints the most recent version of the datastore.
		printStores(d.getMostRecentVersion());
	}

	/**
	 * Prints all stores state for a particular Datastore Version.
	 *
	 * @param dv
	 *            Datastore Version to print stores for
	 */
	public static void printStores(IDatastoreVersion dv) {
		// Prints each store named in the schema metadata as its own table on standard output,
		// always with a line-number column.
		for (String storeName : dv.getSchema().getMetadata().getStoreNames()) {
			printStore(dv, storeName, true);
		}
	}

	/**
	 * Prints a dictionary's state to a stream.
	 *
	 * @param schema
	 *            Schema to print Dictionary for
	 * @param storeName
	 *            Store name
	 * @param fieldName
	 *            Field name
	 */
	public static void printDictionary(IDatastoreSchemaVersion schema, String storeName, String fieldName, OutputStream out) {

		// A null dictionary, meaning the field has none, returns before startTable, so nothing is
		// written for that field.
		ITableBuilder tableBuilder = new TableBuilder(out);
		int positionWidth = 10;
		int valueWidth = 50;
		IDictionary<?> dictionary = schema.getDictionaries().getDictionary(storeName, fieldName);

		if (dictionary == null) {
			return;
		}
		tableBuilder.startTable(new int[] { positionWidth, valueWidth });

		boolean isEmpty = dictionary.size() == 0;
		// The title gains an " is empty" suffix when the dictionary size is zero, and the header
		// row then has no data rows under it.
		tableBuilder.addCenteredCell("Dictionary " + storeName + "." + fieldName + (isEmpty ? " is empty" : ""));
		tableBuilder.addLineSeparator();
		tableBuilder.addCells(ITableBuilder.Orientation.RIGHT, new Object[] { "position", "value" });
		tableBuilder.addLineSeparator();

		for (int position = 0; position < dictionary.size(); position++) {
			// Each position from 0 to size - 1 is printed with its value. Both are turned into
			// strings by concatenation, so a null value prints as "null".
			tableBuilder.addCells(ITableBuilder.Orientation.RIGHT, new Object[] { position + "", dictionary.read(position) + "" });
		}

		tableBuilder.endTableAndPrint();
	}

	/**
	 * Walks store ids from 0 to the store graph size minus one and every field of each store,
	 * printing one table per field. Fields without a dictionary are skipped silently by
	 * printDictionary.
	 */
	public static void printDictionaries(IDatastoreSchemaVersion schema, OutputStream out) {
		for (int storeId = 0; storeId < schema.getStoreGraph().size(); storeId++) {
			IStoreVersion store = schema.getStore(storeId);

			for (int fieldId = 0; fieldId < store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount(); fieldId++) {
				String fieldName = store.getMetadata().getStoreFormat().getRecordFormat().getFieldName(fieldId);
				printDictionary(schema, store.getMetadata().getName(), fieldName, out);

			}

		}
	}

	/**
	 * Builds a single two-column table listing the order of every existing dictionary, with each
	 * row named by store and field separated by a space.
	 */
	public static void printDictionariesSizes(IDatastoreSchemaVersion schema, OutputStream out) {

		ITableBuilder tb = new TableBuilder(out);
		tb.startTable(new int[] { 60, 20});
		tb.addCenteredCell("Dictionaries orders");
		tb.addLineSeparator();

		tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {"Dictionary", "Order"});
		tb.addLineSeparator();
		for (int storeId = 0; storeId < schema.getStoreGraph().size(); storeId++) {
			IStoreVersion store = schema.getStore(storeId);
			String storeName = store.getMetadata().getName();
			for (int fieldId = 0; fieldId < store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount(); fieldId++) {
				IDictionary<Object> dictionary = schema.getDictionaries().getDictionary(storeId, fieldId);

				// Fields with no dictionary get no row, so the table may contain only its headers.
				if(dictionary != null) {
					String fieldName = store.getMetadata().getStoreFormat().getRecordFormat().getFieldName(fieldId);
					String name = storeName + " " + fieldName;
					tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {name, dictionary.getOrder()});

				}
			}
		}


		tb.endTableAndPrint();
	}

	public static void printStoresSizes(IDatastoreSchemaVersion schema) {
		// Defaults to the six-column layout that includes partition sizes, written to standard
		// output.
		printStoresSizes(schema, true, System.out);
	}

	/**
	 * printSizes picks both the column widths and the header row. The six-column and four-column
	 * layouts must match the cells that appendStoreSizesToTable adds for the same flag.
	 */
	public static void printStoresSizes(IDatastoreSchemaVersion schema, boolean printSizes, OutputStream out) {
		ITableBuilder tb = new TableBuilder(out);
		if (printSizes) {
			tb.startTable(new int[] { 20, 20, 20, 15, 50, 50 });
		} else {
			tb.startTable(new int[] { 20, 20, 15, 50 });
		}
		tb.addCenteredCell("Stores lengths at epoch " + schema.getEpochId());

		tb.addLineSeparator();
		if (printSizes) {
			tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {"Store name", "Size", "Max row id", "Partitions", "Partitions sizes", "Partitions max row ids" });
		} else {
			tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {"Store name", "Max row id", "Partitions", "Partitions max used rows" });
		}
		tb.addLineSeparator();
		// Adds one row per store version in the store graph.
		for (IStoreVersion store : schema.getStoreGraph().values()) {
			appendStoreSizesToTable(store, tb, printSizes);
		}
		tb.endTableAndPrint();
	}

	/**
	 * Builds one row for a store. The record-set size of each existing partition is joined with ",
	 * " and summed as the max-rows figure. For example, partitions 0 and 2 of sizes 10 and 5, with
	 * 1 absent, give "10, 5" and 15.
	 */
	private static void appendStoreSizesToTable(IStoreVersion store, ITableBuilder tb, boolean appendStoreSizes) {
		String storeName = store.getMetadata().getName();
		StringBuilder partitionsMaxRows = new StringBuilder();
		StringBuilder partitionsSizes = new StringBuilder();
		long storeMaxRows = 0;
		boolean first = true;
		// Partition ids run up to the maximum id inclusive, and gaps return null and add nothing.
		for (int p = 0; p <= store.getMaxPartitionId(); p++) {
			IStorePartitionVersion partition = store.getPartition(p);
			if (partition != null) {
				IRecordSetVersion records = partition.getRecords();
				int partitionMaxRows = records.size();
				if (!first) {
					partitionsMaxRows.append(", ");
				}
				partitionsMaxRows.append(partitionMaxRows);
				first = false;
				storeMaxRows += partitionMaxRows;
			}
		}
		if (appendStoreSizes) {
			// The size array from StoreUtils is indexed by partition id. Every entry is listed and
			// summed, including those for ids with no partition, and the assertion expects exactly
			// max id + 1 entries.
			int[] partitionRealSizes = StoreUtils.getPartitionSizes(store);
			assert partitionRealSizes.length == store.getMaxPartitionId() + 1 : "We are on the same version, so there should be the same number of partitions.";
			long storeSize = 0;
			first = true;
			for (int p = 0; p < partitionRealSizes.length; p++) {
				int partitionSize = partitionRealSizes[p];
				if (!first) {
					partitionsSizes.append(", ");
				}
				partitionsSizes.append(partitionSize);
				storeSize += partitionSize;
				first = false;
			}

			// The partition column uses getPartitionCount, which comes from the store and is not
			// derived from the loop above.
			tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {storeName, Long.toString(storeSize), Long.toString(storeMaxRows), Integer.toString(store.getPartitionCount()), partitionsSizes.toString(), partitionsMaxRows.toString() });
		} else {
			tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {storeName, Long.toString(storeMaxRows), Integer.toString(store.getPartitionCount()), partitionsMaxRows.toString() });
		}
	}

	public static void printCursor(ICursor cursor) {
		// Prints the cursor to standard output.
		printCursor(cursor, System.out);
	}

	public static void printCursor(ICursor cursor, OutputStream out) {
		ITableBuilder tb = new TableBuilder(out);

		IRecordFormat format = cursor.getRecordFormat();
		// Rewinding first lets rows already consumed by the caller be printed too. The loop below
		// leaves the cursor after its last row.
		cursor.rewind();

		// A cursor without a record format yields a single 40-character column holding only a
		// message, with no rows.
		if (format == null) {
			tb.startTable(new int[] { 40 });
			tb.addCenteredCell("Cursor with no format");
		} else {

			int fieldWidth = 15;
			int columnsCount = format.getFieldCount();
			int[] widths = new int[columnsCount];
			Arrays.fill(widths, 15);
			tb.startTable(widths);

			tb.addCenteredCell("Cursor content");
			tb.addLineSeparator();

			final Object[] names = new Object[columnsCount];
			final Object[] types = new Object[columnsCount];
			final boolean[] isDictionary = new boolean[columnsCount];
			for (int i = 0; i <columnsCount; i++) {
				names[i] = cursor.getName(i);
				isDictionary[i] = Types.isDictionary(format.getType(i));
				// The type row uses a lowercase "d" for dictionary fields, unlike the store
				// table's header.
				types[i] = buildFieldMeta(format.getType(i),true);
			}
			tb.addCells(ITableBuilder.Orientation.LEFT, names);
			tb.addCells(ITableBuilder.Orientation.LEFT, types);
			tb.addLineSeparator();

			while (cursor.next()) {
				IRecordReader record = cursor.getRecord();
				Object[] content = new Object[columnsCount];
				for (int i = 0; i < columnsCount; i++) {
					// Null fields are shown as the string "null". Other fields are printed as
					// returned by record.read, without any dictionary lookup here.
					if (record.isNull(i)) {
						content[i] = "null";

					} else {
						content[i] = record.read(i);
					}
				}
				tb.addCells(ITableBuilder.Orientation.LEFT, content);
			}
		}
		tb.endTableAndPrint();
	}

	/**
	 * Prints all references for a particular schema version.
	 *
	 * @param schema
	 *            Datastore schema version to print all references for
	 */
	public static void printReferences(IDatastoreSchemaVersion schema) {
		// For each store and each reference it declares, scans the partitions and prints the first
		// concrete reference whose name matches. The break stops after that match, so at most one
		// table is printed per partition and reference.
		int storeCount = schema.getMetadata().getStoreCount();
		for (int i = 0; i < storeCount; i++) {
			IStoreVersion store = schema.getStore(i);
			for (IReferenceVersion ref : store.getReferences()) {
				for (int j = 0; j <= store.getMaxPartitionId(); j++) {
					IStorePartitionVersion partition = store.getPartition(j);
					if (partition != null) {
						int count = partition.getReferenceCount();
						for (int k = 0; k < count; k++) {
							IConcreteReferenceVersion cRef = partition.getConcreteReference(k);
							if (ref.getMetadata().getName().equals(cRef.getReference().getMetadata().getName())) {
								printReference(schema, cRef);
								break;
							}
						}
					}
				}
			}
		}
	}



	/**
	 * Prints a particular reference by scanning the content of its owner store.
	 *
	 * @param schema
	 *            Datastore schema
	 * @param ref
	 *            Concrete reference to print
	 */
	public static void printReference(IDatastoreSchemaVersion schema, IConcreteReferenceVersion ref) {
		// Prints to System.out a table of owner fields, one "rows" column and target fields. For
		// example, an owner with 3 fields and a target with 2 gives 6 columns.
		IStorePartitionView owner = ref.getOwnerPartition();

		IStore<?,?> ownerStore = (IStore) ref.getReference().getOwner();
		int[] ownerReferenceFields = ref.getReference().getMetadata().getOwnerFields();
		int ownerFieldsCount = ownerStore.getMetadata().getStoreFormat().getRecordFormat().getFieldCount();

		IStorePartitionView target = ref.getTargetPartition();
		IMultiVersionStore targetStore = target.getStore();
		int[] targetReferenceFields = ref.getReference().getMetadata().getTargetFields();
		int targetFieldsCount = targetStore.getMetadata().getStoreFormat().getRecordFormat().getFieldCount();
		ITableBuilder tb = new TableBuilder(System.out);
		int tableLength = targetFieldsCount + ownerFieldsCount + 1;
		int[] widths = new int[tableLength];
		Arrays.fill(widths, 15);
		tb.startTable(widths);
		tb.addCenteredCell("Concrete reference " + owner + " -> " + target);
		tb.addLineSeparator();

		// Owner and target key lists must have equal length. Otherwise QuartetRuntimeException is
		// thrown after the title was added but before the table is printed.
		if (ownerReferenceFields.length == targetReferenceFields.length) {

			Object[] ownerKeyFields =  new Object[ownerFieldsCount];
			// place each key field label at its field position
			for (int k = 0; k < ownerReferenceFields.length; k++) {
				// Each key label goes at the index of its field, so the header row marks key
				// columns as "key k-name" and leaves the other cells null.
				ownerKeyFields[ownerReferenceFields[k]] = "key " + k + "-" + ownerStore.getMetadata().getStoreFormat().getRecordFormat().getFieldName(ownerReferenceFields[k]);
			}

			Object[] targetKeyFields = new Object[targetFieldsCount];
			for (int k = 0; k < targetReferenceFields.length; k++) {
				targetKeyFields[targetReferenceFields[k]] = "key " + k + "-" + targetStore.getMetadata().getStoreFormat().getRecordFormat().getFieldName(targetReferenceFields[k]);
			}

			Object[] mergedArray = concatenateArrays(ownerKeyFields, new Object[] {"rows"}, targetKeyFields);
			tb.addCells(ITableBuilder.Orientation.LEFT, mergedArray);
			tb.addLineSeparator();
			// The scan visits every owner record and builds one row per record from the owner
			// tuple, a row mapping and the referenced target tuple.
			owner.getRecords().scan(new ARecordProcedure() {
				@Override
				public boolean process(int row, IRecordReader record) {
					Records.IDictionaryProvider dictionaryProcedure = schema.getDictionaries().getStoreDictionaries(ownerStore.getMetadata().getId());

					Object[] ownerTuple = Records.toTuple(record, dictionaryProcedure);
					// The referenced row is the target row index for this owner row.
					// Integer.MAX_VALUE marks an owner row with no target.
					int linkingValue = ref.getReferencedRow(row);

					dictionaryProcedure = schema.getDictionaries().getStoreDictionaries(targetStore.getMetadata().getId());
					Object[] targetTuple;
					if (linkingValue != Integer.MAX_VALUE) {
						IRecordReader read = target.getRecords().read(linkingValue);
						// A target index that reads as null fills every target cell with "!!"
						// instead of decoded values.
						if(read == null) {
							targetTuple = new Object[target.getStore().getMetadata().getStoreFormat().getRecordFormat().getFieldCount()];
							Arrays.fill(targetTuple, "!!");
						}
						else {
							targetTuple = Records.toTuple(read,dictionaryProcedure);
						}

					} else {
						// no target
						targetTuple = new Object[targetStore.getMetadata().getStoreFormat().getRecordFormat().getFieldCount()];
						for (int i = 0; i < targetTuple.length; i++) {
							targetTuple[i] = "No target";
						}
					}
					// The middle cell shows owner row and target row as "row->target", for example
					// "3->7".
					Object[] mergedArray = concatenateArrays(ownerTuple, new Object[] {row + "->" + linkingValue}, targetTuple);
					tb.addCells(ITableBuilder.Orientation.LEFT, mergedArray);
					// Returning true keeps the scan going over all remaining owner records.
					return true;
				}
			});

			tb.endTableAndPrint();

		} else {
			throw new QuartetRuntimeException("Key fields are not matching ");
		}
	}

	protected static String buildFieldMeta(int type) {
		return buildFieldMeta(type,false);
	}


	/**
	 * Appends flag letters after the content type name in brackets: D or d for dictionary, A for
	 * array and N for nullable. A nullable dictionary field gives "<type> [DN]" and a plain field
	 * gives "<type> []".
	 */
	protected static String buildFieldMeta(int type,boolean lowercaseDic) {
		StringBuilder sb = new StringBuilder();
		String strType = Types.getContentTypeString(type);
		sb.append(strType).append(" [")
		.append(Types.isDictionary(type) ? (lowercaseDic ? "d" : "D") : "")
		.append(Types.isArray(type) ? "A" : "").append(Types.isNullable(type) ? "N" : "")
		.append("]");
		return sb.toString();
	}

	/**
	 * Builds a space-separated marker list for one field: "K" if it is a key field and indicateKey
	 * is set, then "P<i>" for each primary index and "S<i>" for each secondary index containing
	 * it. A key field in primary index 0 and secondary index 1 gives "K P0 S1 ", with a trailing
	 * space.
	 */
	public static String buildFieldIndexes(final IStoreVersion store, final int fieldIndex, boolean indicateKey) {
		StringBuilder sb = new StringBuilder();
		if (indicateKey) {
			for (int keyField : store.getMetadata().getStoreFormat().getKeyFields()) {
				if (keyField == fieldIndex) {
					sb.append("K ");
					break;
				}
			}
		}

		for (int pii = 0; pii < store.getMetadata().getPrimaryFields().length; pii++) {
			if (store.getMetadata().getPrimaryFields()[pii].contains(fieldIndex)) {
				sb.append("P").append(pii).append(" ");
			}
		}
		for (int sii = 0; sii < store.getMetadata().getSecondaryFields().length; sii++) {
			if (store.getMetadata().getSecondaryFields()[sii].contains(fieldIndex)) {
				sb.append("S").append(sii).append(" ");
			}
		}
		return sb.toString();
	}

	protected static String buildStoreHeader(final String storeName, final long epoch) {
		// For store name s and epoch 12, returns "s at epoch 12".
		return storeName + " at epoch " + epoch;
	}


	/**
	 * Concatenates the given arrays, in order, into a single array.
	 */
	protected static Object[] concatenateArrays(Object[]... arrays) {
		// Null elements are kept, so the result length is the sum of the input lengths and
		// positions follow the argument order.
		List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < arrays.length; i++) {
			result.addAll(Arrays.asList(arrays[i]));
		}

		return result.toArray();
	}
}
