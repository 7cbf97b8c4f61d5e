package com.selsaren.vector;

/**
 * A vector held in the Java heap, that needs no reference counting and is reclaimed by the
 * garbage collector.
 */
public interface ITransientVector extends IRandomAccessVector {

}
