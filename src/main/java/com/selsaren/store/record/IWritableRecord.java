package com.selsaren.store.record;

import com.selsaren.chunk.IWritableArray;

/**
 * Mutable representation of a fixed formatted record. If a structure
 * represents a record it is a {@link IRecord}. If it represents a cell
 * of a matrix it is a {@link IWritableRecord}.
 *
 *
 */
public interface IWritableRecord extends IRecord, IWritableArray { }
