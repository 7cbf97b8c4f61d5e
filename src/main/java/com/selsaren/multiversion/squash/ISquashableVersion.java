/*
 * Self-bounded type, so squash's target and visited set share the implementing type.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.multiversion.IVersion;

import java.util.Set;

public interface ISquashableVersion<V extends ISquashableVersion<V>> extends IVersion {

	void squash(V target, Set<V> visited);
}
