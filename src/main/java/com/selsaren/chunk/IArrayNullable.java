package com.selsaren.chunk;

/**
 * Bean that contains an array of objects that is nullable (ie: can have null values).
 */
public interface IArrayNullable extends IArray {

}
