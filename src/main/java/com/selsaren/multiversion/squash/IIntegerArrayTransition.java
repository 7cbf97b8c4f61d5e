/*
 * Pairs an integer array version with an int-to-long delta map.
 */
package com.selsaren.multiversion.squash;

import gnu.trove.map.TIntLongMap;

public interface IIntegerArrayTransition {
	ISquashableIntegerArrayVersion getVersion();

	TIntLongMap getDelta();

}
