package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.IIndexedColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.impl.EmptyCalculator;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract class for {@link IMessageChannelFactory} instances that
 * rely on the order of columns when creating calculators.
 */
public abstract class AColumnarMessageChannelFactory<InputType, IntermediateType> extends
		AMessageChannelFactory<InputType, IntermediateType> {

	/**
	 * Map of the source columns per store
	 */
	protected Map<TopicStore, TObjectIntMap<String>> sourceColumnsMap = new ConcurrentHashMap<TopicStore, TObjectIntMap<String>>();

	/**
	 * 
	 * Constructor
	 * 
	 * @param source
	 * @param datastore
	 */
	public AColumnarMessageChannelFactory(ISource<InputType, IntermediateType> source, IDatastore datastore) {
		super(source, datastore);
	}

	@Override
	protected Map<String, IColumnCalculator<IntermediateType>> buildOverridingColumnCalculators(TopicStore topicStore) {

		// A fresh map is built on every call because buildColumnCalculators removes the entries it
		// consumes.
		Map<String, IColumnCalculator<IntermediateType>> overridingColumnsMap = new HashMap<String, IColumnCalculator<IntermediateType>>();

		List<IColumnCalculator<IntermediateType>> overridingColumns = calculatedColumns.get(topicStore);

		// Fetched even when there are no overriding columns, so a missing mapping still logs its
		// warning here.
		TObjectIntMap<String> sourceColumnsMapping = getSourceColumnMapping(topicStore);

		if (overridingColumns != null && !overridingColumns.isEmpty()) {

			for (IColumnCalculator<IntermediateType> overrideColumn : overridingColumns) {
				// The source index is resolved before the calculator is stored, so a bad name
				// fails the whole build with no partial map.
				setOverridenColumnCalculatorIndex(sourceColumnsMapping, overrideColumn);
				overridingColumnsMap.put(overrideColumn.getColumnName(), overrideColumn);
			}
		}

		return overridingColumnsMap;
	}

	@Override
	protected List<IColumnCalculator<IntermediateType>> buildColumnCalculators(TopicStore topicStore,
			Map<String, IColumnCalculator<IntermediateType>> overridingColumns) {

		// Output order follows the store record format: field i of the store gets calculator i.
		IStoreMetadata storeMetadata = getSchemaMetadata().getStoreMetadata(topicStore.store);
		IByteRecordFormat format = storeMetadata.getStoreFormat().getRecordFormat();

		int columnCount = format.getFieldCount();

		List<IColumnCalculator<IntermediateType>> columnCalculators = new ArrayList<IColumnCalculator<IntermediateType>>(
				columnCount);

		TObjectIntMap<String> sourceColumns = getSourceColumnMapping(topicStore);

		// For each column declared by the table
		for (int i = 0; i < columnCount; i++) {
			String columnName = format.getFieldName(i);

			// First, look at the column in the update columns map
			IColumnCalculator<IntermediateType> calculator = overridingColumns.remove(columnName);

			if (calculator == null) {
				// Otherwise look for the column in the source query response

				int sourcePosition = sourceColumns.get(formatColumnName(columnName));

				if (sourcePosition == -1) {
					// A store field absent from the source still gets a calculator, keeping one
					// calculator per store field.
					calculator = new EmptyCalculator<IntermediateType>(columnName);
				} else {
					// If found, get a regular index column calculator
					calculator = getDefaultColumnCalculator(topicStore, columnName, sourcePosition);
				}
			}

			columnCalculators.add(calculator);
		}

		// Finally, the remaining update columns (column calculators)
		columnCalculators.addAll(overridingColumns.values());

		return columnCalculators;
	}

	/**
	 * Change the source index if the overriding column's index is negative. Throw an exception if the column name is
	 * unknown.
	 * 
	 * @param sourceColumnsMaping
	 * @param overrideColumn
	 */
	protected void setOverridenColumnCalculatorIndex(TObjectIntMap<String> sourceColumnsMaping,
			IColumnCalculator<IntermediateType> overrideColumn) {

		// If the column calculator is indexed with a source position < 0, look at the map
		if ((overrideColumn instanceof IIndexedColumnCalculator)
				&& ((IIndexedColumnCalculator) overrideColumn).getSourcePosition() < 0) {

			// Find the position associated to the column name
			int sourcePosition = sourceColumnsMaping.get(formatColumnName(overrideColumn.getColumnName()));

			// Only calculators with a negative position are resolved here; an explicit position of
			// 0 or more is kept as given.
			if (sourcePosition == -1) {
				// If the column name cannot be found throw an exception
				throw new IllegalArgumentException("Cannot find '" + formatColumnName(overrideColumn.getColumnName())
						+ "' in the columns declared by the source: " + sourceColumnsMaping);
			} else {
				// Otherwise modify the source index
				((IIndexedColumnCalculator) overrideColumn)
				.setSourcePosition(sourcePosition);
			}
		}
	}

	/**
	 * Get the default column calculator that would have been used for the column <code>columnName</code>
	 * at index <code>sourcePosition</code> in the source.
	 * 
	 * @param topicStore
	 * @param columnName
	 * @param sourcePosition
	 */
	protected abstract IColumnCalculator<IntermediateType> getDefaultColumnCalculator(TopicStore topicStore,
			String columnName, int sourcePosition);

	/**
	 * Format a column name before querying the source columns mapping
	 * 
	 * @param columnName
	 * @return
	 */
	protected abstract String formatColumnName(String columnName);

	/**
	 * Get the columns mapping (column name to column index map) for a pair of topic and store
	 * 
	 * @param topicStore the pair
	 * @return the associated column mapping
	 */
	protected TObjectIntMap<String> getSourceColumnMapping(TopicStore topicStore) {
		TObjectIntMap<String> mapping = sourceColumnsMap.get(topicStore);
		// This fallback is not cached, so the warning and datastore lookup repeat on every call
		// for the same pair.
		if (mapping == null) {
			logger.warning("No source column mapping has been defined for topic " + topicStore.topic
					+ ". Mapping will be guessed to be the same as what is declared in the datastore for store "
					+ topicStore.store);
			mapping = getDatastoreColumnMapping(topicStore.store);
		}
		return mapping;
	}

	/**
	 * Change the columns mapping for a given topic and store
	 * 
	 * @param topic
	 * @param store
	 * @param sourceColumnMap
	 */
	public void setSourceColumn(String topic, String store, Map<String, Integer> sourceColumnMap) {
		// Replaces any earlier mapping for the pair; translators already built keep their old
		// mapping. Names are formatted as the lookups format them.
		final TObjectIntMap<String> mapping = QObjectIntMap.stringIntMaptoTObjectIntMap(sourceColumnMap, NO_ENTRY_VALUE);
		for (String columnName : mapping.keys(new String[0])) {
			mapping.put(formatColumnName(columnName), mapping.remove(columnName));
		}
		this.sourceColumnsMap.put(new TopicStore(topic, store), mapping);
	}

	/**
	 * Get the columns mapping written in the datastore
	 * 
	 * @param store
	 * @return
	 */
	protected TObjectIntMap<String> getDatastoreColumnMapping(String store) {
		Map<Integer, String> sourceColumnMap = StoreUtils.getFieldIndexesAndNames(datastore.getSchemaMetadata().getStoreMetadata(store).getStoreFormat().getRecordFormat());
		return QObjectIntMap.intStringMaptoTObjectIntMap(sourceColumnMap, NO_ENTRY_VALUE);
	}
}
