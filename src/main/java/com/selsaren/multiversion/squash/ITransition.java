/*
 * Transition exposing a single version of the given version type.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.multiversion.IVersion;

public interface ITransition<V extends IVersion> {
	V getVersion();
}
