package com.selsaren.store;

import com.selsaren.store.record.IRecordProcedure;

import gnu.trove.list.TIntList;

/**
 * Interface able to reads rows one by one. It is aware of some metadata of the current record set
 * implementation.
 */
public interface IRecordSetView extends IRecordSet {

    /**
     * Check whether a row contains data.
     *
     * @param row index of the row to be checked
     * @return true if the row exists
     */
    boolean exists(int row);

    /**
     * Returns the row index of the next valid row after a given one.
     *
     * @param row start row from which to start looking for
     * @return the row index of the next valid row from the requested row
     */
    int getNextValidRow(int row);

    /**
     * Returns the row index of the previous valid row from a given one.
     *
     * @param row the row to start from
     * @return the previous valid row from row
     */
    int getPreviousValidRow(int row);

    /**
     * Loops over all records.
     *
     * @param procedure procedure to run with the ID of each record
     */
    void scan(IRecordProcedure procedure);

    /**
     * Loops over a set of a row sorted by increasing value.
     *
     * @param procedure procedure to run with the ID of each record
     * @param rows      rows to scan
     */
    void scan(IRecordProcedure procedure, TIntList rows);

    /**
     * Loops over all rows for which the field is not null.
     *
     * @param procedure procedure to run with the ID of each record. the rows do not have to be
     *                  sorted by increasing row
     * @param field     the field that must not be null
     * @param rows      rows to scan, or null if all rows should be scanned
     */
    void scanNonNull(IRecordProcedure procedure, int field, TIntList rows);
}
