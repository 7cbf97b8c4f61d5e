/*
 * Byte record that is also writable, through IWritableRecord.
 */
package com.selsaren.store.record;

public interface IWritableByteRecord extends IWritableRecord, IByteRecord { }
