package com.selsaren.store.record;

/**
 * Non-mutable representation of a fixed record. An implementation
 * of this interface should be non-mutable, that is, you should
 * not be able to change the content of the record. If so, it will
 * always yield the same {@link #hashCode()}.
 *
 *
 */
public interface IRecord extends IRecordReader { }
