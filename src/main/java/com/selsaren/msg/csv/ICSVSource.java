package com.selsaren.msg.csv;

import com.selsaren.msg.ISource;

import java.util.Map;

/**
 * A source of CSV files: it sends the lines of the files of a topic, one message a file.
 *
 * @param <I> the type of the identifier of the files
 */
public interface ICSVSource<I> extends ISource<IFileInfo<I>, ILineReader> {

	/**
	 * @param topic a topic
	 * @return the name of each column of the files of the topic, by position from 0, or null if
	 *         the source does not declare it
	 */
	Map<Integer, String> getColumnsMapping(String topic);

}
