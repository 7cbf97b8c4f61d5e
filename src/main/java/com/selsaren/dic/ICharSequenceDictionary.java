package com.selsaren.dic;

/**
 * Dictionary mapping {@link CharSequence} (e.g. {@link String} or {@link StringBuilder}) to integers.
 *
 * @param <C>
 *          The char sequence type handled by this dictionary (typically {@link String}).
 */
public interface ICharSequenceDictionary<C extends CharSequence> extends IDictionary<C> {

	/**
	 * @param position
	 * @return the length of the char sequence at position.
	 */
	int sequenceLength(final int position);

	/**
	 * @param position
	 * @return The char sequence at position as an array of chars.
	 */
	char[] readChars(final int position);

	/**
	 * @param position
	 * @return The char sequence at position as a String.
	 */
	String readString(final int position);

	/**
	 * Transfers the chars at position into a pre-allocated char array.
	 * @param position
	 * @param buffer
	 * @return number of chars read.
	 */
	int transfer(final int position, final char[] buffer);

}
