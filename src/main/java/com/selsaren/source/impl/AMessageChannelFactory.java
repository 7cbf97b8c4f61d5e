package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.ITranslator;
import com.selsaren.source.IStoreMessageChannel;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.IDatastore;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Abstract class for {@link IMessageChannelFactory} instances.
 */
public abstract class AMessageChannelFactory<InputType, IntermediateType> extends
		AStoreMessageChannelFactory<InputType, IntermediateType> {

	/**
	 * Entry value of the maps, signaling that a key has an unknown or wrong value
	 */
	protected static final int NO_ENTRY_VALUE = -1;

	/**
	 * Identified {@link ISource} the channels will make consume from.
	 */
	protected final ISource<InputType, IntermediateType> source;

	/**
	 * Map to keep track of the built translators, per topic and store.
	 */
	protected final ConcurrentMap<TopicStore, ITranslator<IntermediateType, Object[], IntermediateType>> translators;

	/**
	 * Custom column calculators, per topic and per store. Source column mapping is handled by each implementation when
	 * setting such a calculator.
	 */
	protected Map<TopicStore, List<IColumnCalculator<IntermediateType>>> calculatedColumns;

	/**
	 * Constructor of {@link AMessageChannelFactory}.
	 * 
	 * @param source
	 *            the identified and allocated {@link ISource} the channels will make consume from.
	 * @param datastore
	 */
	public AMessageChannelFactory(ISource<InputType, IntermediateType> source, IDatastore datastore) {
		// The calculated columns map is concurrent, so registering calculators can run alongside
		// translator builds.
		super(datastore);
		this.source = source;

		translators = new ConcurrentHashMap<TopicStore, ITranslator<IntermediateType, Object[], IntermediateType>>();
		calculatedColumns = new ConcurrentHashMap<TopicStore, List<IColumnCalculator<IntermediateType>>>();
	}


	/**
	 * Create an {@link IMessageChannel}.
	 * 
	 * @param storeId
	 *            name the {@link IStore} and the {@link IMessageChannel} will target.
	 * @return the prepared {@link IMessageChannel}
	 */
	public IStoreMessageChannel<InputType, IntermediateType> createChannel(String storeId) {
		// Topic and store share one name in this shortcut.
		return createChannel(storeId, storeId);
	}

	@Override
	public IStoreMessageChannel<InputType, IntermediateType> createChannel(String topic, String store) {
		// Each channel gets its own publisher targeting the named store in the factory's
		// datastore.
		return createChannel(topic, store, new TuplePublisher(datastore, store));
	}


	@Override
	public IStoreMessageChannel<InputType, IntermediateType> createChannel(String topic, String store, ITuplePublisher<InputType> publisher) {
		return createChannel(topic, store, publisher, null);
	}

	public IStoreMessageChannel<InputType, IntermediateType> createChannel(String topic, String store, ITuplePublisher<InputType> publisher,
			List<IColumnCalculator<IntermediateType>> columnCalculators) {

		// A null or empty list leaves any calculators already registered for the pair untouched.
		if (columnCalculators != null && !columnCalculators.isEmpty()) {
			setCalculatedColumns(topic, store, columnCalculators);
		}

		// If a translator is already cached for the pair, calculators just registered do not reach
		// it.
		return new StoreMessageChannel<InputType, IntermediateType>(topic, getTranslator(topic, store), publisher);
	}


	/**
	 * Build the translator associated to topic identified by <code>topicStore</code>.
	 *
	 * @param topicStore
	 * @return the built translator.
	 */
	protected ITranslator<IntermediateType, Object[], IntermediateType> buildTranslator(TopicStore topicStore) {
		List<IColumnCalculator<IntermediateType>> columnCalculators = createColumnCalculators(topicStore);
		return createTranslator(columnCalculators);
	}


	/**
	 * Build the column calculators for topic identified by <code>topicStore</code>.
	 *
	 * @param topicStore
	 * @return the built column calculators
	 */
	protected List<IColumnCalculator<IntermediateType>> createColumnCalculators(TopicStore topicStore) {
		// Overrides are built first because buildColumnCalculators consumes and mutates that map.
		return buildColumnCalculators(topicStore, buildOverridingColumnCalculators(topicStore));
	}


	/**
	 * Create a translator from given {@link IColumnCalculator}s.
	 *
	 * @param columnCalculators
	 * @return {@link ITranslator} created
	 */
	protected abstract ITranslator<IntermediateType, Object[], IntermediateType> createTranslator(List<IColumnCalculator<IntermediateType>> columnCalculators);


	/**
	 * Build the overriding column calculators.
	 * 
	 * @param topicStore
	 * 
	 * @return Map of <code>store</code> table column name to column calculator.
	 */
	protected abstract Map<String, IColumnCalculator<IntermediateType>> buildOverridingColumnCalculators(TopicStore topicStore);

	/**
	 * Build the column calculators of the store identified by <code>topicStore</code>, using the
	 * <code>overridingColumns</code> where they apply.
	 * 
	 * @param topicStore
	 * @param overridingColumns
	 * @return the column calculators
	 */
	protected abstract List<IColumnCalculator<IntermediateType>> buildColumnCalculators(TopicStore topicStore,
			Map<String, IColumnCalculator<IntermediateType>> overridingColumns);

	/**
	 * Get the translator for <code>topic</code>, <code>store</code>. If the translator exists, it is returned.
	 * Otherwise, it is created.
	 * 
	 * @param topic
	 * @param store
	 * @return the associated {@link ITranslator}.
	 */
	public ITranslator<IntermediateType, Object[], IntermediateType> getTranslator(String topic, String store) {

		// Create the TopicStore key and look for the matching translator.
		TopicStore topicStore = new TopicStore(topic, store);
		ITranslator<IntermediateType, Object[], IntermediateType> translator = translators.get(topicStore);
		// Fast path: a cached translator is returned without building.
		if (translator != null) {

			return translator;
		}

		// If not found, create it
		translator = buildTranslator(topicStore);

		// putIfAbsent keeps the first stored translator; a losing thread returns that one and
		// drops its own.
		ITranslator<IntermediateType, Object[], IntermediateType> previous = translators.putIfAbsent(topicStore,
				translator);

		return previous == null ? translator : previous;
	}

	/**
	 * Set a list of column calculators for topic <code>topic</code> and store <code>store</code>. Throws a
	 * QuartetRuntimeException if two column calculators happen to have the same underlying column name.
	 * 
	 * @param topic
	 * @param store
	 * @param calculatedColumns
	 */
	@Override
	public void setCalculatedColumns(String topic, String store,
			List<IColumnCalculator<IntermediateType>> calculatedColumns) {
		// Duplicate names are rejected because the override map is keyed by column name and would
		// silently keep only one.
		Set<String> columnNamesSeen = new HashSet<String>(calculatedColumns.size());
		for (IColumnCalculator<IntermediateType> cc : calculatedColumns) {
			if (!columnNamesSeen.add(cc.getColumnName())) {
				throw new QuartetRuntimeException("Detected two column calculators that have the same column name "
						+ cc.getColumnName() + " in the calculated column list for topic " + topic
						+ " and store " + store);
			}
		}
		// Replaces any previous list for the pair, but a translator already cached keeps the old
		// calculators.
		this.calculatedColumns.put(new TopicStore(topic, store), calculatedColumns);
	}

	/**
	 * Set a list of column calculators for topic of the same name as the store, and store <code>store</code>. Throws a
	 * QuartetRuntimeException if two column calculators happen to have the same underlying column name.
	 * 
	 * @param store
	 * @param calculatedColumns
	 */
	public void setCalculatedColumns(String store,
			List<IColumnCalculator<IntermediateType>> calculatedColumns) {

		setCalculatedColumns(store, store, calculatedColumns);
	}

	
}
