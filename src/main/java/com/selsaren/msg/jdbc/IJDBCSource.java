package com.selsaren.msg.jdbc;

import com.selsaren.msg.ISource;

import java.util.LinkedHashMap;

/**
 * A source that reads each topic with a query through JDBC; its messages are identified by their
 * topic.
 *
 * @param <T> the type of the rows it reads
 */
public interface IJDBCSource<T> extends ISource<String, T> {

	/**
	 * @param topic a topic
	 * @return the {@link java.sql.Types} of each column of the query of the topic, by column name,
	 *         in the order of the columns
	 */
	LinkedHashMap<String, Integer> getMetaData(String topic);

}
