package com.selsaren.column;

import com.selsaren.chunk.IWritableArray;

/**
 * A writable array with a size capacity allowing element growing.
 */
public interface IColumn<K> extends IWritableArray {

    /**
     * Read the object positioned at the given row
     *
     * @param row
     * @return the object associated with the row
     */
    @Override
    K read(int row);

    /**
     * @return the maximum size of data this column can store
     */
    int getCapacity();

    /**
     * Ensure that the capacity is at least equal to the provided value, allowing the column to hold that number of elements.
     * @param capacity
     * @return the new capacity of this column
     */
    int ensureCapacity(int capacity);

    /**
     * Grow the column if the previous capacity is less than the required one.
     * @param capacity
     * @return the new capacity of the column 
     */
    int growCapacity(int capacity);

}
