/*
 * Squashable, discardable record set version whose transition is typed to squashable record set
 * versions.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.store.IRecordSetVersion;

public interface ISquashableRecordSetVersion
		extends
			IRecordSetVersion,
			ISquashableVersion<ISquashableRecordSetVersion>,
			IDiscardableVersion {

	ITransition<? extends ISquashableRecordSetVersion> getTransition();

	void squashAllAfter();
}
