package com.selsaren.msg.csv;

/**
 * Information about a file that a CSV source parses: the identifier of the message carrying the
 * lines of that file.
 *
 * @param <I> the type of the identifier of the file (e.g. its path)
 */
public interface IFileInfo<I> {

}
