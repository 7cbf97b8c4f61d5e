package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.impl.CSVColumnParser;
import com.selsaren.msg.csv.translator.impl.TupleTranslator;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.trove.impl.QObjectIntMap;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.IPlugin;

import gnu.trove.map.TObjectIntMap;

import java.util.List;
import java.util.Map;

/**
 * {@link CSVMessageChannelFactory} for {@link ILineReader} sources.
 *
 */
public class CSVMessageChannelFactory<I> extends AColumnarMessageChannelFactory<IFileInfo<I>, ILineReader> {

	/**
	 * Constructor
	 *
	 * @param source the source
	 * @param store the store
	 */
	public <DP extends ICsvDataProvider<I>> CSVMessageChannelFactory(ICSVSource<I> source, IDatastore store) {
		super(source, store);
	}

	@Override
	protected ITranslator<ILineReader, Object[], ILineReader> createTranslator(List<IColumnCalculator<ILineReader>> columnCalculators) {
		TupleTranslator t = new TupleTranslator();
		t.setColumnCalculators(columnCalculators);
		return (ITranslator) t;
	}

	@Override
	protected TObjectIntMap<String> getSourceColumnMapping(TopicStore topicStore) {
		// The mapping is computed once per topic/store pair and then cached, so later changes to
		// the source's declared format are not seen.
		TObjectIntMap<String> mapping = this.sourceColumnsMap.get(topicStore);
		if (mapping == null) {
			
			ICSVSource<I> src = (ICSVSource)source;
			
			/* Computes the mapping between columns names and positions */
			Map<Integer, String> sourceMap = src.getColumnsMapping(topicStore.topic);
			if (sourceMap != null) {
				
				// Conversion : Int -> String => String -> Int
				mapping = QObjectIntMap.intStringMaptoTObjectIntMap(sourceMap, -1);
				
			} else {
				// The source does not declare the mapping columns -> positions ; take the same mapping as in the store
				logger.warning(
						"Source " +  src.getName() +
						" does not declare its format (column names <-> indexes mapping)" +
						" for topic " +
						topicStore.topic +
						". Mapping will be guessed to be the same as what is declared in the datastore for store "
						+ topicStore.store);
				
				// Fallback assumes the file columns appear in the same order as the store fields.
				mapping = this.getDatastoreColumnMapping(topicStore.store);
			}

			// Caches the mapping for the next message
			this.sourceColumnsMap.put(topicStore, mapping);
		}

		return mapping;
	}

	@Override
	protected CSVColumnParser getDefaultColumnCalculator(TopicStore topicStore, String columnName, int sourcePosition) {
		IStoreMetadata storeMetadata = this.getSchemaMetadata().getStoreMetadata(topicStore.store);
		Map<String, String> parsers = storeMetadata.getParserPlugins();
		IPlugin<IParser> plugin = Registry.getPlugin(IParser.class);
		String parserPlugin = parsers.get(columnName);
		// A column with no parser entry passes null to valueOf; the null check below then reports
		// it.
		IParser<?> parser = plugin.valueOf(parserPlugin);
		if (parser == null) {
			throw new QuartetRuntimeException(parserPlugin + " does not exist among " + plugin.keys() + " for " + columnName);
		}

		return this.getDefaultColumnCalculator(columnName, sourcePosition, parser);
	}

	/**
	 * Returns a default CSV parser column calculator associated to a column name and
	 * the {@link IParser} to use to parse the column.
	 *
	 * @param columnName column name
	 * @param sourcePosition position in csv of the given column
	 * @param parser dedicated parser for the column
	 *
	 * @return a default CSV parser column calculator
	 */
	protected CSVColumnParser getDefaultColumnCalculator(String columnName, int sourcePosition, IParser<?> parser) {
		CSVColumnParser columnParser = new CSVColumnParser(columnName, parser);

		// position in the csv line
		columnParser.setSourcePosition(sourcePosition);
		return columnParser;
	}

	@Override
	protected String formatColumnName(String columnName) {
		// For CSV messages, the column's names are returned as-is
		return columnName;
	}
}
