package com.selsaren.msg.csv;

/**
 * Provides the files that a CSV source parses.
 *
 * @param <I> the type of the identifier of the files
 */
public interface ICsvDataProvider<I> {

}
