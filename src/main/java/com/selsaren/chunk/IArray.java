package com.selsaren.chunk;

/**
 * Generic bean to store an array of objects which could have a capacity from 0 to {@link Integer#MAX_VALUE} or more.
 */
public interface IArray extends IArrayReader {

}
