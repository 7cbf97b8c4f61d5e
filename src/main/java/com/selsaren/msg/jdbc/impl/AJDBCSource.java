package com.selsaren.msg.jdbc.impl;

import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.jdbc.IJDBCSource;
import com.syvirel.fwk.QuartetRuntimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base {@link IJDBCSource}: it reads each topic with the query set for it, run through JDBC as a
 * prepared statement whose parameters are bound to the values given with the query, and hands
 * its rows on in chunks, one message a topic identified by the topic. The subclasses turn the
 * rows into their records.
 *
 * @param <T> the type of the records it makes of the rows
 */
public abstract class AJDBCSource<T> implements IJDBCSource<T> {

	/** The number of rows appended to a chunk before the chunk is appended to its message */
	public static final int CHUNK_SIZE = 1024;

	/** The name of the source */
	protected final String name;

	/** The JDBC url of the database */
	protected final String url;

	/** The connection properties (e.g. user and password) */
	protected final Properties properties;

	/** The SQL of the query of each topic */
	protected final Map<String, String> queries = new ConcurrentHashMap<>();

	/** The values of the parameters of the query of each topic */
	protected final Map<String, Object[]> parameters = new ConcurrentHashMap<>();

	/**
	 * Constructor
	 *
	 * @param name the name of the source
	 * @param url the JDBC url of the database
	 * @param properties the connection properties (e.g. user and password)
	 */
	public AJDBCSource(String name, String url, Properties properties) {
		this.name = name;
		this.url = url;
		this.properties = properties;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the query of a topic.
	 *
	 * @param topic the topic
	 * @param sql the SQL of the query, with a "?" for each parameter
	 * @param parameters the values of the parameters, in order
	 */
	public void setQuery(String topic, String sql, Object... parameters) {
		this.parameters.put(topic, parameters.clone());
		queries.put(topic, sql);
	}

	/**
	 * Makes a record of the current row of a result set.
	 *
	 * @param resultSet the result set, on the row to read
	 * @param columnCount the number of its columns
	 * @return the record
	 * @throws SQLException if the row cannot be read
	 */
	protected abstract T createRecord(ResultSet resultSet, int columnCount) throws SQLException;

	/**
	 * @return a new connection to the database
	 * @throws SQLException if it cannot be opened
	 */
	protected Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, properties);
	}

	/**
	 * @param connection a connection
	 * @param topic a topic
	 * @return the statement of the query of the topic, its parameters bound
	 * @throws SQLException if it cannot be prepared
	 */
	protected PreparedStatement prepare(Connection connection, String topic) throws SQLException {
		final String sql = queries.get(topic);
		if (sql == null) {
			throw new QuartetRuntimeException("Source " + name + " has no query for the topic " + topic);
		}
		final PreparedStatement statement = connection.prepareStatement(sql);
		final Object[] values = parameters.get(topic);
		try {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
		return statement;
	}

	@Override
	public void fetch(List<? extends IMessageChannel<String, T>> channels) {
		for (IMessageChannel<String, T> channel : channels) {
			final String topic = channel.getTopic();
			try (Connection connection = getConnection();
					PreparedStatement statement = prepare(connection, topic);
					ResultSet resultSet = statement.executeQuery()) {
				final int columnCount = resultSet.getMetaData().getColumnCount();
				final IMessage<String, T> message = channel.newMessage(topic);
				IMessageChunk<T> chunk = message.newChunk();
				int rows = 0;
				while (resultSet.next()) {
					chunk.append(createRecord(resultSet, columnCount));
					if (++rows % CHUNK_SIZE == 0) {
						message.append(chunk);
						chunk = message.newChunk();
					}
				}
				message.append(chunk);
				channel.send(message);
			} catch (SQLException e) {
				throw new QuartetRuntimeException("Source " + name + " failed to read the topic " + topic, e);
			}
		}
	}

	/**
	 * Reads the topic of the channel once, as a JDBC source is not told of changes.
	 */
	@Override
	public void listen(IMessageChannel<String, T> channel) {
		fetch(Collections.singletonList(channel));
	}

	@Override
	public LinkedHashMap<String, Integer> getMetaData(String topic) {
		try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, topic)) {
			ResultSetMetaData metaData = statement.getMetaData();
			if (metaData == null) {
				// The driver describes the columns only once the query has run.
				try (ResultSet resultSet = statement.executeQuery()) {
					return readMetaData(resultSet.getMetaData());
				}
			}
			return readMetaData(metaData);
		} catch (SQLException e) {
			throw new QuartetRuntimeException("Source " + name + " failed to describe the topic " + topic, e);
		}
	}

	/**
	 * @param metaData the description of the columns of a query
	 * @return the {@link java.sql.Types} of each column, by name, in the order of the columns
	 * @throws SQLException if it cannot be read
	 */
	protected LinkedHashMap<String, Integer> readMetaData(ResultSetMetaData metaData) throws SQLException {
		final LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			columns.put(metaData.getColumnLabel(i), metaData.getColumnType(i));
		}
		return columns;
	}

	/**
	 * @param topic a topic
	 * @return the name of each column of the query of the topic, by position from 0
	 */
	public Map<Integer, String> getColumnsMapping(String topic) {
		final Map<Integer, String> mapping = new LinkedHashMap<>();
		for (String column : getMetaData(topic).keySet()) {
			mapping.put(mapping.size(), column);
		}
		return mapping;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}

}
