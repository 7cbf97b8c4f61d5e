/*
 * Turns the cursor's current record into a name-to-value map, with one entry per field of that
 * record's format. The tuple factory is built from the field names of the first cursor seen and is
 * then reused for every later row, so a single converter assumes that all rows share that first
 * format.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorConverter;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.util.impl.MappedTuple;
import com.syvirel.fwk.util.impl.MappedTupleFactory;

import java.util.Map;

/**
 * Converter from {@link ICursor} to Map representation
 */
public class MapCursorConverter implements ICursorConverter<Map<String, Object>> {
	protected MappedTupleFactory factory;
	
	@Override
	public Map<String, Object> mapRow(ICursor cursor) {
		// The factory is created on the first call only and is never rebuilt, even if a later
		// cursor has different field names.
		if (factory == null) {
			factory = new MappedTupleFactory(StoreUtils.getFieldNames(cursor.getRecordFormat()));
		}
		MappedTuple tuple = factory.create();
		IRecordReader reader = cursor.getRecord();
		IRecordFormat format = reader.getFormat();
		// Names are read from the reader's own format rather than from the factory, so each put
		// uses the record's name at that index.
		for (int i = 0; i < format.getFieldCount(); i++) {
			String name = format.getFieldName(i);
			Object value = reader.read(i);
			tuple.put(name, value);
		}
		return tuple;
	}

}
