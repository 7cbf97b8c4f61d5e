/*
 * Prints an indented text report of a datastore schema version. For each store it prints the
 * epoch, key fields, partitioning and row count, then value statistics per field, a count of owner
 * rows with no target per reference, and key statistics per secondary index. The static entry
 * point builds an instance that holds the schema. Each print method reads from that schema and
 * writes through a Printer, calling shift to indent nested sections one level deeper. Counts are
 * gathered by scanning every non-null partition and are capped at BIG distinct entries, and
 * printCountMap prints either the full map or a distinct-value count, plus an average.
 */
package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.ISecondaryRecordIndexVersion;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.IReferenceVersion;
import com.syvirel.fwk.format.impl.DoubleFormatter;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Prints a human readable version of a schema.<br> Print the stores, their fields and
 * for each field some relevant statistics.
 * 
 */
public class SmartSchemaPrinter {

	/**
	 * Maps with fewer entries than this are printed in full by printCountMap; larger maps print
	 * only their size.
	 */
	protected static final int SMALL = 20;
	/**
	 * Cap on distinct values collected per field or per index; past it, sizes print as "10000+"
	 * and no more rows are counted.
	 */
	protected static final int BIG = 10_000;
	/**
	 * Shared formatter for averages that keeps at most two decimals, so 2.3333 prints as 2.33.
	 */
	protected static final DoubleFormatter formatter = new DoubleFormatter(Locale.getDefault(), "#.##");
	
	protected final IDatastoreSchemaVersion schema;
	private SmartSchemaPrinter(IDatastoreSchemaVersion schema) {
		this.schema = schema;
	}
	
	/**
	 * Print the schema to the output stream
	 * @param schema
	 * @param out
	 */
	public static void printSchema(IDatastoreSchemaVersion schema, PrintStream out) {
		new SmartSchemaPrinter(schema).printSchema(out);
	}
	
	/**
	 * Print the schema
	 */
	protected void printSchema(PrintStream out) {
		
		final int storeCount = schema.getMetadata().getStoreCount();
		
		// The root printer has no prefix, and each shift adds five spaces, so stores are indented
		// one level and their contents two.
		Printer printer = new Printer(out, "");
		printer.println("Datastore schema smart printing");
		printer.println("Epoch: " + schema.getEpochId());
		for(int storeId=0; storeId<storeCount; ++storeId) {
			printStore(storeId, printer.shift());
			printer.println(""); // a empty line between stores
		}
	}

	/**
	 * Print a store recursively
	 * @param storeId
	 * @param printer
	 */
	protected void printStore(int storeId, Printer printer) {
		final IStoreVersion store = schema.getStore(storeId);
		
		printer.println("Store " + store.getMetadata().getName());
		
		Printer shift = printer.shift();
		
		shift.println("At epoch " + store.getEpochId());
		shift.println("Key fields: "  + StoreUtils.getKeyFields(store.getMetadata().getStoreFormat()));
		shift.println("Partitioning: " + PartitioningUtil.toHumanString(store.getMetadata().getPartitioning(), store.getMetadata().getStoreFormat().getRecordFormat()));
		// The row count is the total that ChunkSetStatistics.sum derives from the size of each
		// partition.
		shift.println("Number of rows : " + ChunkSetStatistics.sum(StoreUtils.getPartitionSizes(store)));
		
		final int fieldCount = store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount();
		for(int fieldIndex=0; fieldIndex<fieldCount; ++fieldIndex) {
			printField(storeId, fieldIndex, shift);
		}
		
		final int referenceCount = store.getReferences().size();
		for(int referenceId=0; referenceId<referenceCount; ++referenceId) {
			printReference(storeId, referenceId, shift);
		}
		
		final int numSecondaryIndex = store.getMetadata().getSecondaryFields().length;
		for(int indexId=0; indexId<numSecondaryIndex; ++indexId) {
			printSecondaryIndex(storeId, indexId, shift);
		}
	}
	
	/**
	 * Print information on the storeId/fieldId field 
	 * @param storeId
	 * @param fieldId
	 * @param out
	 */
	protected void printField(final int storeId, final int fieldId, Printer out) {
		final IStoreVersion store = schema.getStore(storeId);
		final IStoreMetadata metadata = store.getMetadata();
		
		final String fieldName = metadata.getStoreFormat().getRecordFormat().getFieldName(fieldId);
		
		// A null dictionary means the field holds raw values; otherwise records hold integer
		// codes, which are decoded during the scan below.
		final IDictionary<?> dic = schema.getDictionaries().getDictionary(storeId, fieldId);
		
		// the list of indexes it is in
		final StringBuilder indexToString = new StringBuilder();
		for(final TIntList index: metadata.getPrimaryFields()) {
			if(index.contains(fieldId)) {
				indexToString.append("Primary on ").append(StoreUtils.getFieldNames(store, index)).append(" ");
			}
		}
		for(final TIntList index: metadata.getSecondaryFields()) {
			if(index.contains(fieldId)) {
				indexToString.append("Secondary index on ").append(StoreUtils.getFieldNames(store, index)).append(" ");
			}
		}
		
		// To store the occurrence value of the selected fields
		// for big numbers we loose in precision but ok
		final TObjectIntMap<Object> rowsByValue = new TObjectIntHashMap<Object>();
		// go through all the partitions
		for(int partitionId=0; partitionId<store.getMaxPartitionId() + 1; ++partitionId) {
			// Partition ids run from 0 to getMaxPartitionId inclusive, and ids with no partition
			// return null and are skipped.
			final IStorePartitionVersion partition = store.getPartition(partitionId);
			if(null != partition) {
				partition.getRecords().scan(new IRecordProcedure(){
					@Override
					public boolean process(int row, IRecordReader record) {
						
						final Object v = record.read(fieldId);
						// The cast expects the dictionarized field to hold Integer codes. The
						// decoded value is what gets counted, so equal values read from different
						// partitions merge into one key.
						final Object dv = null == dic ? v : dic.read((Integer) v); 
						
						// Once the map holds BIG keys, no row is counted, even for values already
						// present. From then on the counts and the average cover only the rows
						// scanned before the cap.
						if(rowsByValue.size() < BIG) {
							rowsByValue.adjustOrPutValue(dv, 1, 1);
						}
						
						// Returning true keeps the scan going over every row of the partition.
						return true;
					}
					
					@Override
					public void complete() {
					}
				});
			}
		}
				
		out.println("Field " + fieldName + ": ");
		
		Printer shift = out.shift();
		
		String s = indexToString.toString();
		if(!s.isEmpty()) {
			shift.println("Indexes : " + s);
		}
		
		printCountMap(rowsByValue, shift);
		
		if(null != dic) {
			shift.println("Dictionary size: " + dic.size());
		}
		
	}
	
	/**
	 * Print a reference of a store
	 * @param ownerStoreId
	 * @param referenceId
	 * @param out
	 */
	protected void printReference(int ownerStoreId, int referenceId, Printer out) {
		
		final IStoreVersion owner = schema.getStore(ownerStoreId);
		
		final IReferenceVersion reference = owner.getReferences().get(referenceId);
		
		final IReferenceMetadata metadata = reference.getMetadata();
		
		out.println("Reference " + metadata.getName() + " from store " + metadata.getOwnerStoreMetadata().getName() + " to store " + metadata.getTargetStoreMetadata().getName());
		Printer shift = out.shift();
		shift.println("From fields "
				+ StoreUtils.getFieldNames(reference.getOwner(), new TIntArrayList(metadata.getOwnerFields()))
				+ " to fields " + StoreUtils.getFieldNames(reference.getTarget(), new TIntArrayList(metadata.getTargetFields())));
		
		// The position is looked up again in the owner's reference list and used to fetch each
		// partition's concrete reference.
		final int refId = owner.getReferences().indexOf(reference);
		
		// number of owner rows that don't reference any rows
		int refNothing = 0;
		// compute the metrics
		for(int partitionId=0; partitionId<owner.getMaxPartitionId()+1; ++partitionId) {
			final IStorePartitionVersion partition = owner.getPartition(partitionId);
			if(null != partition) {
				final IConcreteReferenceVersion concretRef = partition.getConcreteReference(refId);
								
				// Each call gets a fresh list, and a null result counts as no unreferencing rows
				// for that partition.
				TIntArrayList notInReference = concretRef.getOuterReferencingRows(new TIntArrayList());
				if(notInReference != null) {
					refNothing += notInReference.size();
				}
			}
		}
		
		shift.println("Number of owner rows that references no rows: " + refNothing);
	}
	
	/**
	 * Print statistics on the map values
	 * @param map
	 * @param out
	 */
	protected static void printCountMap(TObjectIntMap<?> map, Printer out) {
		
		// Small maps print every value with its row count through the map's toString. Larger maps
		// print only the number of keys, shown as 10000+ once the cap is reached.
		if(map.size() < SMALL) {
			out.println("Value - numRows " + map);
		} else {
			int size = map.size();
			final String p = size < BIG ? String.valueOf(size) : BIG + "+"; 
			out.println("Possible values: " + p);
		}
		
		// The average is the summed counts divided by the key count, so counts 4 and 2 give 3. For
		// an empty map this is a floating-point division by zero, which throws nothing but gives a
		// non-finite result.
		out.println("Each value is in average " + formatter.format(ChunkSetStatistics.sum(map.values()) / (double) map.size()) + " rows.");
	}
	
	/**
	 * Read a dictionarized record
	 * @param dictionaries
	 * @param fields
	 * @param values
	 * @return
	 */
	protected static Object[] undictionarize(Records.IDictionaryProvider dictionaries, int[] fields, int[] values) {
		// fields and values are parallel: entry f decodes values[f] with the dictionary of field
		// fields[f]. The result length follows values, so fields must be at least as long.
		final Object[] answer = new Object[values.length];
		for(int f = 0; f < values.length; ++f) {
			answer[f] = dictionaries.getDictionary(fields[f]).read(values[f]);
		}
		return answer;
	}
	
	/**
	 * Print secondary index
	 * @param storeId 
	 * @param indexId
	 * @param out
	 */
	protected void printSecondaryIndex(int storeId, int indexId, Printer out) {
		
		final IStoreVersion store = schema.getStore(storeId);
		// Store-level dictionaries, used to turn the index's integer codes back into readable
		// values.
		final Records.IDictionaryProvider dictionaries = schema.getDictionaries().getStoreDictionaries(storeId);
		
		int[] fields = store.getMetadata().getSecondaryFields()[indexId].toArray();
		
		out.println("Secondary index on fields " + StoreUtils.getFieldNames(store, store.getMetadata().getSecondaryFields()[indexId]));
		Printer shift = out.shift();
		
		final boolean singleField = store.getMetadata().getSecondaryFields()[indexId].size() == 1;
		
		int totalSize = 0;
		final TObjectIntMap<ObjectArrayWrapper> counter = new TObjectIntHashMap<ObjectArrayWrapper>();
		
		for(int partitionId=0; partitionId<store.getMaxPartitionId()+1; ++partitionId) {
			final IStorePartitionVersion partition = store.getPartition(partitionId);
			if(null != partition) {
				final ISecondaryRecordIndexVersion index = partition.getSecondaryIndexes()[indexId];
				
				// go through the dictionary (only the one in this partition)
				final IDictionary<?> dic = index.getDictionary();
				// Each partition's index has its own key dictionary, so the printed dictionary
				// size adds them up and counts a key once for each partition it appears in.
				final int size = dic.size();
				
				totalSize += size;

				// Stops reading keys once BIG distinct decoded keys have been collected across all
				// partitions.
				for(int pos=0; pos<size && counter.size() < BIG; ++pos) {
					final int[] value;
					// A single-field index is read as one int through the integer dictionary,
					// while multi-field keys come back as int arrays of codes.
					if(singleField) {
						// single field case : saves on time
						value = new int[]{((IWritableDictionary.IIntegerDictionary) dic).readInt(pos)};
					} else {
						value = (int[]) dic.read(pos);
					}
					
					// Keys with no row list are skipped.
					final TIntArrayList rows = index.getRows(value);
					if(null != rows) {
						final int num = rows.size();
						// Decoded key tuples are wrapped so that equal tuples from different
						// partitions share one entry and their row counts add up. For example, 4
						// rows in one partition and 2 in another give 6.
						counter.adjustOrPutValue(new ObjectArrayWrapper(undictionarize(dictionaries, fields, value)), num, num);
					}
					
				}
			}
		}
		
		printCountMap(counter, shift);
		
		shift.println("Dictionary size: " + totalSize);
	}
	
	/**
	 * Wrapper of an array of Object.
	 * The wrapper can be put in a set or hashmap because equals and hashcode are implemented.
	 */
	protected static class ObjectArrayWrapper {
		protected final Object[] inta;

		public ObjectArrayWrapper(Object[] inta) {
			super();
			this.inta = inta;
		}

		@Override
		public int hashCode() {			
			return Arrays.hashCode(inta);
		}

		@Override
		public boolean equals(Object obj) {
			return (obj instanceof ObjectArrayWrapper)
				&& Arrays.equals(inta, ((ObjectArrayWrapper) obj).inta);
		}

		@Override
		public String toString() {
			return Arrays.toString(inta);
		}
	}
	
	/**
	 * Writes lines to a shared stream with a fixed prefix. shift returns a new Printer with five
	 * more spaces and leaves this one unchanged, so each nesting level keeps its own indent.
	 */
	protected static class Printer {
		
		protected static final String SPACE = "     ";
		
		protected final PrintStream out;
		protected final String prefix;

		public Printer(PrintStream out, String prefix) {
			super();
			this.out = out;
			this.prefix = prefix;
		}
		
		public Printer shift() {
			return new Printer(out, prefix + SPACE);
		}
		
		public void println(String s) {
			out.println(prefix + s);
		}
		
	}
	
}
