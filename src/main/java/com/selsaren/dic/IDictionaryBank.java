package com.selsaren.dic;

import com.syvirel.fwk.impl.Pair;

/**
 * Manage a collection of dictionaries.
 * Can add new dictionaries on the fly and manage the incremental update of dictionaries to add in a
 * transaction.
 */
public interface IDictionaryBank {

	/** @return the number of dictionaries in the bank. */
	int getDictionaryCount();

	/** @return the size of all dictionaries in the bank. */
	int[] getDictionariesSizes();

	/**
	 * Return the dictionary at the given position in a bank.
	 * @param index
	 * @return the dictionary at the given position.
	 */
	IWritableDictionary<Object> getDictionary(int index);

	/**
	 * Notify the bank the dictionary updates for current transactions have been successfully logged.
	 * Must be called once log flush has succeeded.
	 */
	void markCurrentLogged();

	/**
	 * Return an aggregated updates of the dictionary at the given position in a bank on this transaction.
	 *
	 * @param index
	 *            the position of the dictionary in the bank.
	 * @return the dictionary updates for current transactions
	 */

	Pair<Integer, IKeysUpdate> getDictionaryUpdates(int index);
}
