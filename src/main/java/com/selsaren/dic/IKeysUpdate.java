package com.selsaren.dic;

import com.selsaren.store.log.impl.LogWriteException;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Represents an update on a {@link com.selsaren.dic.IWritableDictionary} between two positions.
 * See {@link com.selsaren.dic.IDictionary#getKeyUpdate}.
 */
public interface IKeysUpdate {

	/**
	 * Serializes this update so it can be appended to a log stream and replayed later through
	 * addKeysTo.
	 */
	void write(final ObjectOutputStream outputStream) throws IOException;

	/**
	 * Add the updates represented by this instance to provided targetDic.
	 */
	void addKeysTo(final IWritableDictionary<?> targetDic, int targetOffset) throws LogWriteException;

	/**
	 * Get the size of this IKeysUpdate.
	 *
	 * @return the number of entries "listed" by this update.
	 * This is typically the position from which this update should be applied
	 * as the last dictionary entry position.
	 */
	int size();

}
