/*
 * Squashable, discardable primary record index version backed by a squashable integer array
 * version as its delegate.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.store.IPrimaryRecordIndexVersion;

public interface ISquashablePrimaryRecordIndexVersion
		extends
			IPrimaryRecordIndexVersion,
			ISquashableVersion<ISquashablePrimaryRecordIndexVersion>,
			IDiscardableVersion {
	ISquashableIntegerArrayVersion getDelegateVersion();

	void squashAllAfter();
}
