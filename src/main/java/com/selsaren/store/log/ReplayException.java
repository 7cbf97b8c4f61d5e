/*
 * Exception for replay failures that can carry the datastore involved; the datastore is null
 * unless the three-argument constructor receives one.
 */
package com.selsaren.store.log;

import com.selsaren.store.IDatastore;
import com.syvirel.fwk.QuartetException;

public class ReplayException extends QuartetException {

	private static final long serialVersionUID = 1L;

	protected final IDatastore datastore;

	public ReplayException(String message, Throwable cause) {
		// Delegates with a null datastore, so getDatastore returns null for this form.
		this(message, null, cause);
	}

	public ReplayException(String message) {
		super(message);
		this.datastore = null;
	}

	public ReplayException(String message, IDatastore d, Throwable cause) {
		super(message, cause);
		this.datastore = d;
	}

	public IDatastore getDatastore() {
		return datastore;
	}

}
