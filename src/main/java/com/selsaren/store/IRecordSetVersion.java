package com.selsaren.store;

import com.selsaren.multiversion.IVersion;

/**
 * An immutable view of a record set at one version; the rows themselves live in the shared base
 * that getBase returns.
 */
public interface IRecordSetVersion
		extends
			IRecordSetView,
			IVersion {

	/** @return the base of this record set version. */
	IRecordSetBase getBase();

}
