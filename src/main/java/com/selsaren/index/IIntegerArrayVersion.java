package com.selsaren.index;

import com.selsaren.multiversion.IVersion;

/**
 * Interface for integer arrays
 * 
 */
public interface IIntegerArrayVersion extends IIntegerArray, IVersion {
}
