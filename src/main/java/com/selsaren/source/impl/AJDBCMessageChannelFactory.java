package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.jdbc.IJDBCSource;
import com.selsaren.msg.jdbc.impl.AJDBCSource;
import com.selsaren.store.IDatastore;
import com.selsaren.store.Types;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.trove.impl.QObjectIntMap;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * 
 * Abstract class for {@link IMessageChannelFactory} instances that
 * rely on a JDBC source mechanism when creating translators.
 */
public abstract class AJDBCMessageChannelFactory<IntermediateType> extends
		AColumnarMessageChannelFactory<String, IntermediateType> {

	/**
	 * Map of the types associated with some variables, overriding the JBDC types.
	 */
	protected Map<String, Map<String, Integer>> overridingJdbcTypes = new HashMap<String, Map<String, Integer>>();

	/**
	 * 
	 * Constructor
	 * 
	 * @param source
	 * @param datastore
	 */
	public AJDBCMessageChannelFactory(IJDBCSource<IntermediateType> source, IDatastore datastore) {
		super(source, datastore);
	}

	/**
	 * Build JDBC translator for the given topic and store, after validating them.
	 * 
	 * @param topic
	 * @param store
	 * 
	 * @return the JDBC translator associated with {@code topic} and {@code store}.
	 */
	@Override
	public ITranslator<IntermediateType, Object[], IntermediateType> getTranslator(String topic, String store) {
		// Validation runs on every call, even when a cached translator would be returned.
		validate(topic, store);
		return super.getTranslator(topic, store);
	}

	/**
	 * Validate names, <b>before</b> calling {@link #createChannel(String, String)};
	 * 
	 * @param topic
	 * @param store
	 * 
	 */
	protected abstract void validate(String topic, String store);

	@Override
	protected TObjectIntMap<String> getSourceColumnMapping(TopicStore topicStore) {
		TObjectIntMap<String> mapping = sourceColumnsMap.get(topicStore);
		// Unlike the base class, the computed mapping is cached below, so the source is asked only
		// once per topic and store.
		if (mapping == null) {
			if (source instanceof AJDBCSource) {
				@SuppressWarnings("rawtypes")
				AJDBCSource jdbcSource = (AJDBCSource) source;
				mapping = QObjectIntMap.intStringMaptoTObjectIntMap(jdbcSource.getColumnsMapping(topicStore.topic),
						NO_ENTRY_VALUE);
			} else {
				logger.warning("Source "
						+ source.getName()
						+ " does not declare its format (column names <-> indexes mapping) for topic "
						+ topicStore.topic
						+ ". Mapping will be guessed to be the same as what is declared in the datastore for store "
						+ topicStore.store);
				mapping = getDatastoreColumnMapping(topicStore.store);
			}
			// For the particular JDBC implementation, make the map case insensitive
			TObjectIntMap<String> columnNameMap = new TObjectIntHashMap<String>(mapping.size(), 0.5f, NO_ENTRY_VALUE);
			for (String entry : mapping.keySet()) {
				int index = mapping.get(entry);
				columnNameMap.put(entry.toUpperCase(), index);
			}
			mapping = columnNameMap;

			sourceColumnsMap.put(topicStore, mapping);
		}

		return mapping;
	}

	@Override
	protected String formatColumnName(String columnName) {
		return columnName.toUpperCase();
	}

	/**
	 * Given a topic, extract {columnName,columnType} entries from the JDBC source metadata. Infer QFS Types from the
	 * JDBC Types and apply the overridden types.
	 * 
	 * @param topic
	 * 
	 * @return set of fields and types, as defined by QFS types.
	 */
	protected LinkedHashMap<String, Integer> jdbcFields(String topic) {

		LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();

		// Get the JDBC source metadata map {columnName,jdbcType}
		LinkedHashMap<String, Integer> jdbcMetadata = ((IJDBCSource<?>) source).getMetaData(topic);

		Map<String, Integer> jdbcOverrides = null;
		// get the jdbc overrides
		if (!overridingJdbcTypes.isEmpty()) {
			jdbcOverrides = overridingJdbcTypes.get(topic);
		}

		// for all fields
		for (Map.Entry<String, Integer> jdbcEntry : jdbcMetadata.entrySet()) {
			// Names are upper-cased so overrides, registered upper-cased by setOverridingJdbcType,
			// and store lookups match regardless of case.
			String name = jdbcEntry.getKey().toUpperCase();
			Integer jdbcType = jdbcEntry.getValue();
			// check override
			int contentType;

			// An override value is used directly as the content type, so it must already be a
			// content type and is not passed through convertJDBCType.
			if (jdbcOverrides != null && jdbcOverrides.get(name) != null) {
				contentType = jdbcOverrides.get(name);
			} else {
				contentType = convertJDBCType(jdbcType);
			}

			// Only the content type is taken from the source; the four flags are fixed for every
			// field.
			int defaultType = Types.createType(contentType, false, true, false, false);

			result.put(name, defaultType);
		}
		return result;
	}

	/**
	 * Convert store fields as stored in the datastore metadata.
	 * 
	 * @param recordFormat
	 * 
	 * @return fields and types.
	 */
	protected LinkedHashMap<String, Integer> storeFields(IByteRecordFormat recordFormat) {
		LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
		for (int j = 0; j < recordFormat.getFieldCount(); j++) {

			int type = recordFormat.getType(j);
			String name = recordFormat.getFieldName(j);

			result.put(name, type);
		}
		return result;
	}

	/**
	 * Provided that the JDBC Source is valid, check whether each field of the store can be found in the source or the
	 * overriding calculated columns and whether they are type compatible.
	 * 
	 * @param jdbcFields
	 * @param storeFields
	 * @param topic
	 * @param store
	 *
	 * @throws QuartetRuntimeException
	 *             if types are not compatible
	 */
	protected void validate(LinkedHashMap<String, Integer> jdbcFields, LinkedHashMap<String, Integer> storeFields,
			String topic, String store) throws QuartetRuntimeException {

		for (Map.Entry<String, Integer> storeEntry : storeFields.entrySet()) {

			String storeFieldName = storeEntry.getKey();

			// Store names are upper-cased to look up the upper-cased JDBC keys.
			Integer jdbcType = jdbcFields.get(storeFieldName.toUpperCase());

			if (jdbcType != null) {

				int jdbcContentType = Types.getContentType(jdbcType);

				Integer storeType = storeEntry.getValue();

				int storeContentType = Types.getContentType(storeType);

				// Only content types are compared, so differing type flags never fail validation.
				if (jdbcContentType != storeContentType) {

					throw new QuartetRuntimeException("Type incompatible for field " + storeFieldName + " between the source " + Types.toString(jdbcType)
							+ "(int value " + jdbcType + ")" + " and the record format " + Types.toString(storeType)
							+ " (int value " + storeType + ").");
				}

			} else {

				// The search through calculated columns only serves the warning, so it is skipped
				// when WARNING is not loggable.
				if (logger.isLoggable(Level.WARNING)) {

					// Look for the field in the overriding columns
					List<IColumnCalculator<IntermediateType>> overridingColumns = calculatedColumns.get(new TopicStore(topic,
							store));

					if (overridingColumns != null) {

						boolean calculated = false;
						// Test each overriding field name
						for (IColumnCalculator<IntermediateType> cc : overridingColumns) {
							// Exact, case-sensitive match, unlike the upper-cased lookup of source
							// columns.
							if (cc.getColumnName().equals(storeFieldName)) {
								// The field is provided by a calculated column
								calculated = true;
								break;
							}
						}
						if (calculated) {
							continue;
						}

					}
					logger.log(Level.WARNING, "Field " + storeFieldName + " has not been found in the source");
				}
			}
		}
	}

	public void setOverridingJdbcType(String topic, String columnName, Integer jdbcType) {
		Map<String, Integer> map = overridingJdbcTypes.get(topic);
		if (map == null) {
			// A new inner map is created on first use for a topic and stored by the put below.
			map = new HashMap<>();
		}
		// Stored upper-cased so jdbcFields can find it by its upper-cased source name.
		map.put(columnName.toUpperCase(), jdbcType);
		this.overridingJdbcTypes.put(topic, map);
	}

	/**
	 * Converts JDBC Types to SyviRel content types.
	 * 
	 * @param jdbcType
	 *            integer ID
	 * @return SyviRel content type
	 */
	protected int convertJDBCType(Integer jdbcType) {
		// Unboxing throws NullPointerException for a null jdbcType; a code not listed throws
		// QuartetRuntimeException.
		switch (jdbcType) {
		case java.sql.Types.BIT:
			return 0;

		case java.sql.Types.BOOLEAN:
			return 0;
		case java.sql.Types.TINYINT:
			return 48;
		case java.sql.Types.SMALLINT:
			return 48;
		case java.sql.Types.INTEGER:
			return 48;
		case java.sql.Types.BIGINT:
			return 64;
		case java.sql.Types.FLOAT:
			return 96;
		case java.sql.Types.REAL:
			return 80;
		case java.sql.Types.DOUBLE:
			return 96;
		case java.sql.Types.NUMERIC:
			return 96;
		case java.sql.Types.DECIMAL:
			return 96;

		case java.sql.Types.CHAR:
			return 144;
		case java.sql.Types.VARCHAR:
			return 144;
		case java.sql.Types.LONGVARCHAR:
			return 144;
		case java.sql.Types.DATE:
			return 128;
		case java.sql.Types.TIME:
			return 128;
		case java.sql.Types.TIMESTAMP:
			return 128;
		case java.sql.Types.BINARY:
			return 128;
		case java.sql.Types.VARBINARY:
			return 128;
		case java.sql.Types.LONGVARBINARY:
			return 128;
		case java.sql.Types.NULL:
			return 128;
		case java.sql.Types.OTHER:
			return 128;

		case java.sql.Types.JAVA_OBJECT:
			return 128;
		case java.sql.Types.DISTINCT:
			return 128;
		case java.sql.Types.STRUCT:
			return 128;
		case java.sql.Types.ARRAY:
			return 128;
		case java.sql.Types.BLOB:
			return 128;
		case java.sql.Types.CLOB:
			return 128;
		case java.sql.Types.REF:
			return 128;
		case java.sql.Types.DATALINK:
			return 128;
		case java.sql.Types.ROWID:
			return 128;
		case java.sql.Types.NCHAR:
			return 144;
		case java.sql.Types.NVARCHAR:
			return 144;
		case java.sql.Types.LONGNVARCHAR:
			return 144;
		case java.sql.Types.NCLOB:
			return 128;
		case java.sql.Types.SQLXML:
			return 128;

		default:
			throw new QuartetRuntimeException("JDBC type " + jdbcType + " cannot be converted.");
		}
	}
}
