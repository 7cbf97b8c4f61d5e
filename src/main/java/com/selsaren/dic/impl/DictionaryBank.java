/*
 * Holds a fixed array of writable dictionaries and records, per dictionary, the size already
 * logged, so callers can fetch only keys added since then. markCurrentLogged snapshots all current
 * sizes. getDictionaryUpdates returns the range between the recorded and current size and advances
 * the record. Each dictionary has its own lock, so logging one never blocks another. A null entry
 * counts as size 0.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IDictionaryBank;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.syvirel.fwk.impl.Pair;

/**
 * Default {@link IDictionaryBank} implementation
 *
 */
public class DictionaryBank implements IDictionaryBank {

	/** Dictionaries */
	protected final IWritableDictionary<Object>[] dictionaries;

	/** Lock for each dictionary logging */
	private final Object[] logLocks;

	/** Store the size of each dictionary logged */
	protected final int[] lastLoggedSizes;

	/**
	 * Constructor
	 */
	public DictionaryBank(IWritableDictionary[] dictionaries) {
		this.dictionaries = dictionaries;
		// lastLoggedSizes and logLocks run parallel to dictionaries and are indexed by dictionary
		// id.
		this.lastLoggedSizes = new int[dictionaries.length];
		this.logLocks = new Object[dictionaries.length];
		for (int i = 0; i < dictionaries.length; ++i) {
			this.logLocks[i] = new Object();
		}
	}  

	@Override
	@JmxAttribute
	public int getDictionaryCount() {
		return dictionaries.length;
	}

	@Override
	public IWritableDictionary<Object> getDictionary(int id) {
		return dictionaries[id];
	}

	@Override
	@JmxAttribute
	public int[] getDictionariesSizes() {
		int[] sizes = new int[dictionaries.length];

		for (int dicIndex = 0; dicIndex < dictionaries.length; ++dicIndex) {
			final IDictionary<?> dic = dictionaries[dicIndex];
			// Empty slots in the bank report size 0 instead of failing.
			sizes[dicIndex] = (dic == null) ? 0 : dictionaries[dicIndex].size();
		}

		return sizes;
	}

	@Override
	public void markCurrentLogged() {
		for (int did = 0; did < dictionaries.length; ++did) {
			synchronized (logLocks[did]) {
				// Taken under the same per-dictionary lock as getDictionaryUpdates, so a snapshot
				// cannot interleave with an update being cut.
				this.lastLoggedSizes[did] = (dictionaries[did] == null) ? 0 : dictionaries[did].size();
			}
		}      
	}

	@Override
	public Pair<Integer, IKeysUpdate> getDictionaryUpdates(int dicIndex) {
		IDictionary<?> dic = dictionaries[dicIndex];
		int currentDicSize = (dic == null) ? 0 : dic.size();
		int lastLoggedSize = lastLoggedSizes[dicIndex];

		// Unlocked fast path: equal sizes mean nothing new, so no lock is taken.
		if (currentDicSize != lastLoggedSize) {
			// Concurrent logging...
			synchronized (logLocks[dicIndex]) {
				// Re-evaluate both dictionary size and last logging size
				currentDicSize = (dic == null) ? 0 : dic.size();
				// Both sizes are re-read because another thread may have logged this range between
				// the check and the lock.
				lastLoggedSize = lastLoggedSizes[dicIndex];
				if (currentDicSize == lastLoggedSize) {
					// Nothing to log...
					return null;
				}

				// Get the update to log
				IKeysUpdate keyUpdate = dic.getKeyUpdate(lastLoggedSize, currentDicSize);

				// Update current logged size
				this.lastLoggedSizes[dicIndex] = currentDicSize;
				// Example: recorded size 10, current size 15 gives an update over positions 10 to
				// 15 and the pair (10, update). The record becomes 15, so an immediate second call
				// returns null.
				return new Pair<Integer, IKeysUpdate>(lastLoggedSize, keyUpdate);
			}
		} 
		
		return null; // Nothing to log...
	}

}
