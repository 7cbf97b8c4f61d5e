package com.selsaren.msg.jdbc.impl;

import com.selsaren.msg.jdbc.IJDBCSource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base {@link IJDBCSource} that declares the format of its topics: the columns of the query of a
 * topic, by position, as its {@link #getMetaData(String)} describes them.
 *
 * @param <T> the type of the records it makes of the rows
 */
public abstract class AJDBCSource<T> implements IJDBCSource<T> {

	/**
	 * @param topic a topic
	 * @return the name of each column of the query of the topic, by position from 0
	 */
	public Map<Integer, String> getColumnsMapping(String topic) {
		final Map<Integer, String> mapping = new LinkedHashMap<>();
		for (String column : getMetaData(topic).keySet()) {
			// The metadata map keeps the column order, so the current size gives each column its
			// position from 0. For example, the third column gets 2.
			mapping.put(mapping.size(), column);
		}
		return mapping;
	}

}
