/*
 * Base transaction information holding a branch name, a shadow flag and a wall-clock creation time
 * in milliseconds. The creation time is captured once in the constructor, and none of the fields
 * change afterwards.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.store.transaction.ITransactionInformation;

public class DatastoreTransactionInformation implements ITransactionInformation {
	protected final String branch;
	protected final boolean shadow;
	protected final long creationTime;

	public DatastoreTransactionInformation(String branch, boolean shadow) {
		this.branch = branch;
		this.shadow = shadow;
		this.creationTime = System.currentTimeMillis();
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public boolean isShadow() {
		return shadow;
	}

}
