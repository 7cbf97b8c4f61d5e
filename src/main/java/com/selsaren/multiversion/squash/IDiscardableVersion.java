/*
 * Declares a version that can be flagged as discarded through one call.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.multiversion.IVersion;

public interface IDiscardableVersion extends IVersion {

	void markAsDiscarded();
}
