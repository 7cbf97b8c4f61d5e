package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.impl.SelectionField;
import com.selsaren.trove.impl.QIntSet;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;

/**
 * General store/record utility methods
 *
 *
 */
public class StoreUtils {

	/**
	 * Tuplize a record. Dictionaries are decoded to their values.
	 *
	 * @param datastore
	 * @param selection
	 * @param record
	 * @return
	 */
	public static Object[] tuplizeRecord(IDatastoreVersion datastore, ISelection selection, IRecordReader record) {

		// Field i of the record is taken to be field i of the selection, so the record format and
		// the selection must list the same fields in the same order.
		IDatastoreSchemaMetadata schemaMetadata = datastore.getSchema().getMetadata();

		// Discover decoding dictionaries
		int numFields = record.getFormat().getFieldCount();
		@SuppressWarnings("unchecked")
		IDictionary<?>[] dictionaries = new IDictionary[numFields];
		for (int f = 0; f < numFields; f++) {
			// Each selected field may follow a path through references, so its store and format
			// are resolved from the path rather than from the base store.
			ISelectionField field = selection.getFields().get(f);

			String[] path = SelectionField.extractPath(field);
			IStoreMetadata fieldStore = SchemaHelper.getStoreMetadata(schemaMetadata, selection.getBaseStore(), path);
			IStoreFormat fieldStoreFormat = fieldStore.getStoreFormat();
			int fieldId = getFieldIndex(fieldStoreFormat, SchemaHelper.getField(path));
			int fieldType = fieldStoreFormat.getRecordFormat().getType(fieldId);
			// Only dictionary-typed fields get a dictionary; the others are left null and read as
			// plain objects below.
			if (Types.isDictionary(fieldType)) {
				dictionaries[f] = datastore.getSchema().getDictionaries().getDictionary(fieldStore.getId(), fieldId);
			}
		}

		// Tuplize the record
		Object[] tuple = new Object[numFields];
		for (int f = 0; f < numFields; f++) {
			IDictionary<?> dic = dictionaries[f];
			if (dic != null) {
				// A dictionary field holds an int code, which is turned back into its value
				// through the dictionary of the store that owns the field.
				tuple[f] = dic.read(record.readInt(f));
			} else {
				tuple[f] = record.read(f);
			}

		}
		return tuple;
	}


	/**
	 * Get store field index
	 */
	public static int getFieldIndex(IStoreFormat storeFormat, String field) {
		// Returns whatever the record format gives for an unknown name; the collection overload
		// below treats -1 as missing, so callers of this one must check the result themselves.
		return storeFormat.getRecordFormat().getFieldIndex(field);
	}

	/**
	 * Get store field index
	 */
	public static int getFieldIndex(IDatastoreSchemaMetadata schemaMetadata, String store, String field) {
		return getFieldIndex(schemaMetadata.getStoreMetadata(store).getStoreFormat(), field);
	}

	/**
	 * Get store names
	 */
	public static Set<String> getStoreNames(IMultiVersionDatastoreSchema schema,int[] storeIds) {
		Set<String> names = new HashSet<String>(storeIds.length);
		for (int storeId : storeIds) {
			names.add(schema.getStore(storeId).getMetadata().getName());
		}
		return names;
	}

	/**
	 * Get the fields of the store which name is passed
	 *
	 * @param schema
	 * 			the schema
	 * @param storeName
	 * 			the store name from which we want the fields name
	 * @return
	 * 			the list of fields names
	 */
	public static List<String> getFieldNames(IDatastoreSchema<?,?> schema, String storeName){
		return getFieldNames(schema.getMetadata().getStoreMetadata(storeName).getStoreFormat().getRecordFormat());
	}

	/**
	 * Get the fields of the store
	 */
	public static List<String> getFieldNames(IRecordFormat rf){
		ArrayList<String> fieldNames = new ArrayList<String>();
		for(String fieldName : getFieldNamesArray(rf)){
			fieldNames.add(fieldName);
		}
		return fieldNames;
	}

	/**
	 *
	 * @param rf
	 * 			the {@link IRecordFormat} we want the names of
	 * @return
	 * 			an array of String containing fields name
	 */
	public static String[] getFieldNamesArray(IRecordFormat rf){
		final String[] result = new String[rf.getFieldCount()];
		for (int i = 0; i < rf.getFieldCount(); i++) {
			result[i] = rf.getFieldName(i);
		}
		return result;
	}

	/**
	 * Get store fields
	 */
	public static List<String> getFields(IDatastoreSchemaMetadata schemaMetadata, String store) {
		return getFieldNames(schemaMetadata.getStoreMetadata(store).getStoreFormat().getRecordFormat());
	}

	/**
	 * Get store key fields
	 */
	public static List<String> getKeyFields(IDatastoreSchemaMetadata schemaMetadata, String store) {
		return getKeyFields(schemaMetadata.getStoreMetadata(store).getStoreFormat());
	}

	/**
	 * Get store key fields
	 */
	public static List<String> getKeyFields(IStoreFormat sf) {
		final List<String> result = new ArrayList<>(sf.getKeyFields().length);
		final IRecordFormat recordFormat = sf.getRecordFormat();
		for (int keyField : sf.getKeyFields()) {
			result.add(recordFormat.getFieldName(keyField));
		}
		return result;
	}

	/**
	 * Extract key fields of a collection of tuples
	 *
	 * @param schemaMetadata
	 * @param store
	 * @param tuples
	 * @return
	 */
	public static List<Object[]> extractKeyFields(IDatastoreSchemaMetadata schemaMetadata, String store, Collection<Object[]> tuples) {
		// The key indexes refer to positions in the store's record format, so each tuple must be
		// laid out in that format's order and be long enough to reach every key index.
		final int[] keyFieldIndexes = schemaMetadata.getStoreMetadata(store).getStoreFormat().getKeyFields();
		final int numKeyFields = keyFieldIndexes.length;
		final List<Object[]> resultTuples = new ArrayList<Object[]>();

		for(Object[] tuple : tuples) {
			final Object[] resultTuple = new Object[numKeyFields];
			for (int j = 0; j < resultTuple.length; j++) {
				resultTuple[j] = tuple[keyFieldIndexes[j]];
			}
			resultTuples.add(resultTuple);
		}
		return resultTuples;
	}

	/**
	 * Provides a Map to link the Field name with their index.
	 *
	 * @param rf
	 * 			the {@link IRecordFormat} we're working on
	 * @return
	 * 			a {@link Map} of name of fields as keys and index of field as values
	 */
	public static Map<String, Integer> getFieldNamesAndIndexes(IRecordFormat rf){
		final Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < rf.getFieldCount(); i++) {
			map.put(rf.getFieldName(i), i);
		}
		return map;
	}

	/**
	 * Provides a Map to link the Field name with their index.
	 *
	 * @param rf
	 * 			the {@link IRecordFormat} we're working on
	 * @return
	 * 			a {@link Map} of index of field as keys and name of fields as values
	 */
	public static Map<Integer, String> getFieldIndexesAndNames(IRecordFormat rf){
		final Map<Integer, String> map = new HashMap<Integer, String>(rf.getFieldCount());
		for (int i = 0; i < rf.getFieldCount(); i++) {
			map.put(i, rf.getFieldName(i));
		}
		return map;
	}

	/**
	 * Returns a comma-separated string containing the names of the fields in {@link IStore store} with Id's {@link TIntList identifiers}.
	 *
	 * @param store
	 * 					the store of which you want the fields name
	 * @param fieldIds
	 * 					the list containing fields identifiers
	 * @return  a String containing the fields names separated by a ','
	 */
	public static String getFieldNames(IStore<?,?> store, TIntList fieldIds){
		return getFieldNames(store.getMetadata().getStoreFormat().getRecordFormat(), fieldIds);
	}

	/**
	 * Same as the IStore overload, starting from the store metadata.
	 */
	public static String getFieldNames(IStoreMetadata store, TIntList fieldIds){
		return getFieldNames(store.getStoreFormat().getRecordFormat(), fieldIds);
	}

	/**
	 * Returns a comma-separated string containing the names of the fields in {@link IStore store} with Id's {@link TIntList identifiers}.
	 *
	 * @param format
	 * 					the format of the record
	 * @param fieldIds
	 * 					the list containing fields identifiers
	 * @return  a String containing the fields names separated by a ','
	 */
	public static String getFieldNames(IRecordFormat format, TIntList fieldIds){
		StringBuilder sb = new StringBuilder();

		sb.append("(");

		// The names come out in the list's own iteration order, wrapped in parentheses; an empty
		// list gives "()".
		fieldIds.forEach(new TIntProcedure() {

			boolean first = true;

			@Override
			public boolean execute(int value) {
				if(!first){
					sb.append(",");
				}
				sb.append(format.getFieldName(value));
				first = false;
				return true;
			}
		});

		sb.append(")");
		return sb.toString();
	}

	/**
	 * Get the {@link TIntSet} containing all the partitions identifiers of a {@link IStore}
	 *
	 * @param store
	 * 		the store of which we want to know the partitions identifiers
	 *
	 * @return a {@link TIntSet} containing the partitions identifiers
	 */
	public static TIntSet getPartitionIds(IStore<?,?> store){
		// The set is sized from the highest partition id; ids whose partition is null are left
		// out.
		TIntSet result = new QIntSet(store.getMaxPartitionId(), -1);

		// The bound is inclusive because getMaxPartitionId is an id and not a count.
		for(int i = 0; i <= store.getMaxPartitionId(); i++){
			if(store.getPartition(i) != null){
				result.add(i);
			}
		}

		return result;
	}

	/**
	 * Returns an array of {@link IStorePartitionView partitions} generated in the same order as the set of ids provided.
	 *
	 * @param store
	 * 					the {@link IStore} which contains the partitions
	 * @param partitionIds
	 * 					the {@link TIntSet} containing the needed partitions Ids
	 * @return  {@link IStorePartitionView partitions} array generated
	 */
	public static IStorePartitionView[] getPartitions(IStore<?, ? extends IStorePartitionView> store, TIntSet partitionIds){
		// The array follows the set's iteration order, and a null partition for an id in the set
		// stays null in the array.
		final IStorePartitionView[] partitions = new IStorePartitionView[partitionIds.size()];
		// A one-element array lets the anonymous procedure move the write position forward, since
		// a captured local must stay effectively final.
		final int[] idx = new int[]{0};

		partitionIds.forEach(new TIntProcedure() {

			@Override
			public boolean execute(int partitionId) {
				partitions[idx[0]] = store.getPartition(partitionId);
				idx[0]++;
				return true;
			}
		});

		return partitions;
	}

	/**
	 * Retrieve the names of fields containing in <b>from</b> according to the format <b>format</b>
	 *
	 * @param format
	 * 				the format of the record
	 * @param from
	 * 				collection containing the fields of which we want the names
	 * @return a {@link List} of {@link String} containing the names corresponding to the fields in <b>from</b>.
	 * Empty result list in case <b>from</b> array is empty.
	 */
	public static List<String> getFieldNames(final IRecordFormat format, TIntCollection [] from){
		final List<String>  result = new ArrayList<String>(from.length);

		for(TIntCollection fs: from){
			result.add(getFieldNames(format, fs));
		}

		return result;
	}

	/**
	 * Generate a comma separated list of fields found in <b>from</b> named according to the format <b>format</b>
	 *
	 * @param format
	 * 				the format of the record
	 * @param from
	 * 				the {@link TIntCollection} of which we want the name
	 * @return a {@link String} containing the fields names separated by a ','. Empty String in case <b>from</b> is empty.
	 */
	public static String getFieldNames(final IRecordFormat format, TIntCollection from){
		// Unlike the TIntList overload, this one adds no parentheses, so an empty collection gives
		// an empty string.
		final StringBuilder sb = new StringBuilder();

		from.forEach(new TIntProcedure() {

			boolean first = true;

			@Override
			public boolean execute(int value) {
				if(!first){
					sb.append(",");
				}
				first = false;
				sb.append(format.getFieldName(value));
				return true;
			}
		});


		return sb.toString();
	}

	/**
	 * Compute a checksum on the records of a store.
	 *
	 * @param dv
	 * @param storeName
	 * @return
	 */
	public static long checkSum(IDatastoreVersion dv, String storeName) {
		ICursor c = dv.getQueryRunner().forStore(storeName).withoutCondition().selectingAllStoreFields().run();
		// h is an int, so shifting by 32 is masked to a shift of 0 and every record hash is XORed
		// in as it is; the result is widened to long only on return. XOR makes the result
		// independent of record order, and two equal records cancel each other out.
		int h = 0;
		int i = 0;
		while(c.next()) {
			IRecordReader r = c.getRecord();
			int hashCode = r.hashCode();
			h ^= hashCode << (++i & 1) * 32;
		}
		return h;
	}


	/**
	 * <p>
	 * Computes the size of a store.
	 * The computed value is the number of valid rows and not the maximum ID.
	 * </p>
	 *
	 * @param dv the {@link IDatastoreVersion datastore version} to use
	 * @param storeName the name of the store the size of which has to be fetched
	 * @return the number of valid rows in the store
	 */
	public static long getSize(IDatastoreVersion dv, String storeName) {
		// Adds the valid-row counts of all partitions into a long, so the total cannot overflow an
		// int even if the partition counts together do.
		final int[] paritionsSizes = getPartitionSizes(dv.getSchema().getStore(storeName));
		long result = 0;
		for(int i = 0; i < paritionsSizes.length; i++){
			result += paritionsSizes[i];
		}
		return result;
	}

	/**
	 * Submits one counting task to every non-null partition before waiting on any of them, so the
	 * partitions are counted in parallel. Entry p of the result is the valid-row count of
	 * partition p, and 0 where the partition is null.
	 */
	public static int[] getPartitionSizes(IStoreVersion store) {

		ComputeUsedSizes[] tasks = new ComputeUsedSizes[store.getMaxPartitionId() + 1];
		for (int p = 0; p < tasks.length; p++) {
			IStorePartitionVersion partition = store.getPartition(p);
			if (partition != null) {
				IRecordSetVersion records = partition.getRecords();
				ComputeUsedSizes task = new ComputeUsedSizes(records);
				partition.submitTask(task);
				tasks[p] = task;
			}
		}

		int[] partitionsSizes = new int[tasks.length];
		int p = 0;
		for (ComputeUsedSizes task : tasks) {
			try {
				if (task != null) {
					partitionsSizes[p] = task.get();
				}
			} catch (InterruptedException
					| ExecutionException e) {
				// An interruption or a failed count is rethrown unchecked, and the sizes already
				// gathered are dropped.
				throw new QuartetRuntimeException(e);
			}
			p++;
		}
		return partitionsSizes;
	}


	/**
	 * A ForkJoinTask that counts the valid rows of one record set; its result is read straight
	 * from the counter, so setRawResult is never needed.
	 */
	protected static class ComputeUsedSizes extends ForkJoinTask<Integer> {

		private static final long serialVersionUID = 1L;

		int validRows = 0;
		protected final IRecordSetVersion records;

		public ComputeUsedSizes(IRecordSetVersion records) {
			this.records = records;
		}

		@Override
		public Integer getRawResult() {
			return this.validRows;
		}

		@Override
		protected void setRawResult(Integer value) {
			throw new IllegalStateException("This method should never be called.");
		}

		@Override
		protected boolean exec() {
			IRecordSetVersion records = this.records;

			// iterate over all valid rows.
			for (int i = records.getNextValidRow(0); i != -1; i = records.getNextValidRow(i + 1)) {
				validRows++;
			}

			return true;
		}

	}
	/**
	 * Get store field/table indexes
	 *
	 * @param storeFormat store format to look into
	 * @param selectedFields fields indexes to select
	 * @return indices of selected fields
	 * @throws IllegalArgumentException if one field does not exist in given store
	 */
	public static int[] getFieldIndex(IStoreFormat storeFormat, String ...selectedFields) {
		return getFieldIndex(storeFormat, Arrays.asList(selectedFields));
	}

	/**
	 * Get store field/table indexes
	 *
	 * @param storeFormat store format to look into
	 * @param selectedFields fields indexes to select
	 * @return indices of selected fields
	 * @throws IllegalArgumentException if one field does not exist in given store
	 */
	public static int[] getFieldIndex(IStoreFormat storeFormat, Collection<String> selectedFields) {
		// The indexes come out in the collection's iteration order; any unknown name stops the
		// whole call with an exception.
		int[] idx = new int[selectedFields.size()];
		int i = 0;
		for (String f:selectedFields) {
			int id = storeFormat.getRecordFormat().getFieldIndex(f);
			if (id == -1) {
				throw new IllegalArgumentException(f + " does not exist in store " + storeFormat.getStoreName());
			}
			else {
				idx[i] = id;
			}
			i++;
		}
		return idx;
	}

}
