/*
 * Joins the field-match callback with the single-field null and constant-match hooks.
 */
package com.selsaren.store.record;

public interface ISingleFieldMatchRecordProcedure extends IFieldMatchRecordProcedure, ISingleFieldRecordProcedure { }
