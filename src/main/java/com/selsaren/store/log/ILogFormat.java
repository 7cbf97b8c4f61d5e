package com.selsaren.store.log;

import java.io.Serializable;

/**
 * <p>
 * Marker interface for the formats of the log files.
 * </p>
 * 
 *
 */
public interface ILogFormat extends Serializable {
	// no methods to implement
}
