/*
 * Builds each topic/store pair's column calculators from the store's record format, field by
 * field, using a user-set calculator where one has the field's name and otherwise a default that
 * the subclass creates from the name alone. buildOverridingColumnCalculators turns the pair's
 * calculated-column list into a name-keyed map. buildColumnCalculators then consumes that map.
 * Leftover calculators whose names match no field are appended after the store's fields.
 */
package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.IByteRecordFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for {@link IMessageChannelFactory} instances where the column
 * calculators don't depend on the source order.
 */
public abstract class ASimpleMessageChannelFactory<InputType, IntermediateType> extends
		AMessageChannelFactory<InputType, IntermediateType> {

	public ASimpleMessageChannelFactory(ISource<InputType, IntermediateType> source, IDatastore datastore) {
		super(source, datastore);
	}

	@Override
	protected Map<String, IColumnCalculator<IntermediateType>> buildOverridingColumnCalculators(TopicStore topicStore) {

		Map<String, IColumnCalculator<IntermediateType>> overridingColumnsMap = new HashMap<String, IColumnCalculator<IntermediateType>>();
		List<IColumnCalculator<IntermediateType>> overridingColumns = calculatedColumns.get(topicStore);
		// With no list, the map stays empty, so every later remove returns null and each field
		// gets a default.
		if (overridingColumns != null && !overridingColumns.isEmpty()) {
			for (IColumnCalculator<IntermediateType> overrideColumn : overridingColumns) {
				overridingColumnsMap.put(overrideColumn.getColumnName(), overrideColumn);
			}
		}

		return overridingColumnsMap;
	}

	@Override
	protected List<IColumnCalculator<IntermediateType>> buildColumnCalculators(TopicStore topicStore,
			Map<String, IColumnCalculator<IntermediateType>> overridingColumns) {

		IStoreMetadata storeMetadata = getSchemaMetadata().getStoreMetadata(topicStore.store);
		IByteRecordFormat format = storeMetadata.getStoreFormat().getRecordFormat();

		int columnCount = format.getFieldCount();

		List<IColumnCalculator<IntermediateType>> columnCalculators = new ArrayList<IColumnCalculator<IntermediateType>>(
				columnCount);

		for (int i = 0; i < columnCount; i++) {
			String columnName = format.getFieldName(i);
			// Removing rather than reading leaves only unmatched calculators in the map; e.g.
			// fields [a, b] with overrides {b, x} yield [default(a), b, x].
			IColumnCalculator<IntermediateType> createdColumn = overridingColumns.remove(columnName);
			if (createdColumn == null) {
				createdColumn = getDefaultColumnCalculator(columnName);
			}
			columnCalculators.add(createdColumn);
		}

		// Finally, the remaining overriding columns (column calculators)
		columnCalculators.addAll(overridingColumns.values());

		return columnCalculators;
	}

	/**
	 * Receives no source position, unlike the columnar factory, since order here does not depend
	 * on the source.
	 */
	protected abstract IColumnCalculator<IntermediateType> getDefaultColumnCalculator(String columnName);
}
