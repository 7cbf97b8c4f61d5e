/*
 * Squashable, discardable secondary record index version delegating to a squashable index version
 * rather than an integer array.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.store.ISecondaryRecordIndexVersion;

public interface ISquashableSecondaryRecordIndexVersion
		extends
			ISecondaryRecordIndexVersion,
			ISquashableVersion<ISquashableSecondaryRecordIndexVersion>,
			IDiscardableVersion {
	ISquashableIndexVersion getDelegateVersion();

	void squashAllAfter();
}
