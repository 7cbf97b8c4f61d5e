package com.selsaren.vector;

/**
 * A vector whose elements can be read and written in any order at constant cost.
 */
public interface IRandomAccessVector extends IVector {

}
