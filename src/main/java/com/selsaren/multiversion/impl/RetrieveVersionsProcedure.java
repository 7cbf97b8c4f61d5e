/*
 * Gathers the versions passed to execute whose epoch id is at least fromEpoch, putting each new
 * one at the front of the list, and returns false for an older version.
 */
package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionProcedure;

import java.util.LinkedList;
import java.util.List;

/**
 * Procedure retrieving all versions from an epoch id.
 */
public class RetrieveVersionsProcedure<V extends IVersion> implements IVersionProcedure<V> {

	protected final long fromEpoch;

	protected List<V> result;

	public RetrieveVersionsProcedure() {
		this(0L);
	}

	public RetrieveVersionsProcedure(long fromEpoch) {
		this.fromEpoch = fromEpoch;
	}

	@Override
	public boolean execute(V version) {
		// The list is created on the first call, so getResult returns null until execute has run
		// once.
		if (result == null) {
			result = new LinkedList<V>();
		}

		if (fromEpoch <= version.getEpochId()) {
			((LinkedList<V>) result).addFirst(version);
			return true;
		} else {
			return false;
		}
	}

	public List<V> getResult() {
		return result;
	}

}
