/*
 * Squashable integer array version exposing its base array and transition, whose getVersion
 * returns this same squashable type.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IIntegerArrayVersion;

public interface ISquashableIntegerArrayVersion
		extends
			IIntegerArrayVersion,
			ISquashableVersion<ISquashableIntegerArrayVersion> {

	IIntegerArray getBase();

	IIntegerArrayTransition getTransition();

	void squashAllAfter();

	public void markAsOldestVersion();
}
