package com.selsaren.index;

import com.selsaren.multiversion.IVersion;

/**
 * Readable version of an index
 */
public interface IIndexVersion extends IIndex, IVersion {

}
