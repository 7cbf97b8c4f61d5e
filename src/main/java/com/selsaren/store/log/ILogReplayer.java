package com.selsaren.store.log;

import gnu.trove.TLongCollection;

/**
 * A handler that applies logged messages back onto a datastore during replay.
 */
public interface ILogReplayer extends ILogHandler {

	/**
	 * @return the set of transaction ids that are currently running.
	 */
	public TLongCollection getRunningTransactions();

}
