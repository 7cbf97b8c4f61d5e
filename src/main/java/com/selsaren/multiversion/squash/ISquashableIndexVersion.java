/*
 * Squashable, discardable index version exposing its key mapping and delegate as squashable
 * integer array versions.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.index.IIndexVersion;

public interface ISquashableIndexVersion
		extends
			IIndexVersion,
			ISquashableVersion<ISquashableIndexVersion>,
			IDiscardableVersion {

	ISquashableIntegerArrayVersion getKeyMapping();

	ISquashableIntegerArrayVersion getDelegate();

	void squashAllAfter();
}
