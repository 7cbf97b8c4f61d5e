package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.condition.ICustomCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordMapper;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordReaderMapper;

import java.util.Map;

/**
 * A compiled custom condition.
 *
 */
public class CustomCompiledCondition implements ICompiledCondition {

	/**
	 * The user-defined condition
	 */
	protected final ICustomCondition description;

	/**
	 * The mapping between the description field indexes and the record fields indexes.
	 */
	protected final int[] mapping;

	/**
	 * Constructor.
	 *
	 * @param description The user defined condition.
	 * @param mapping The description fields to record ones.
	 * @param dictionariesByField The dictionaries by field name.
	 */
	public CustomCompiledCondition(
			ICustomCondition description,
			int[] mapping,
			Map<String, IDictionary<Object>> dictionariesByField) {
		this.description = description;
		this.mapping = mapping;

		// Each field that has a dictionary is passed to the custom condition once, at compile
		// time, by its position in the condition's field list.
		for (int requiredInformationId = 0; requiredInformationId < description.getFields().length; requiredInformationId++) {
			String field = description.getFields()[requiredInformationId];
			IDictionary<Object> dictionary = dictionariesByField.get(field);
			if (dictionary != null) {
				description.onDictionary(requiredInformationId, dictionary);
			}
		}
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Object[] parameters) {
		// A new mapper is built per instance because evaluate sets the underlying record on it;
		// the partition and parameters are not used.
		return new CustomCompiledConditionInstance(this.description, new RecordReaderMapper(null, this.mapping));
	}

	/**
	 * A compiled custom condition instance.
	 *
	 */
	protected static class CustomCompiledConditionInstance implements ICompiledConditionInstance {
		/**
		 * The user-defined condition
		 */
		protected final ICustomCondition description;

		/**
		 * The mapping between the description fields and the record fields.
		 */
		protected final IRecordMapper mapper;

		/**
		 * Constructor.
		 *
		 * @param description The user defined condition.
		 * @param mapper The mapping between the description fields and the record fields.
		 */
		public CustomCompiledConditionInstance(ICustomCondition description, IRecordMapper mapper) {
			this.description = description;
			this.mapper = mapper;
		}

		@Override
		public boolean evaluate(IRecordReader record) {
			// The mapper is repointed to each record, so an instance must not be shared across
			// threads evaluating at the same time.
			this.mapper.setUnderlying(record);
			return this.description.evaluate(this.mapper);
		}

		@Override
		public boolean willNeverMatch() {
			// A custom condition is opaque, so it is never assumed to be unmatchable.
			return false;
		}

	}
}
