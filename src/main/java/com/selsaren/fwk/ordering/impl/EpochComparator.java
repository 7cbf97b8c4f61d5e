package com.selsaren.fwk.ordering.impl;

import com.selsaren.multiversion.IEpoch;

import java.util.Comparator;

/**
 * Orders epochs by id: the epoch manager gives growing ids, so the older epoch comes first.
 */
public class EpochComparator implements Comparator<IEpoch> {

	/** The shared instance. */
	public static final EpochComparator INSTANCE = new EpochComparator();

	@Override
	public int compare(IEpoch e1, IEpoch e2) {
		// Long.compare rather than a subtraction, which could overflow the int result for ids far
		// apart.
		return Long.compare(e1.getId(), e2.getId());
	}

}
