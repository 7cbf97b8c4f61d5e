package com.selsaren.column;

import com.selsaren.chunk.IArray;
import com.selsaren.chunk.ITable;

import java.util.List;

/**
 * Adapter around a set of columns.
 *
 * <p>A columnar table maintains an order over its columns and allows to access
 * columns by index.
 */
public interface IColumnarTable extends ITable {
    /**
     * @return the names of the columns of this table.
     */
    List<String> getColumnNames();

    /**
     * @param name
     *            the name of the column to look for.
     * @return the column index of the column identified by the given name.
     */
    int getColumnIndex(String name);

    /**
     * Gets the column at the given index.
     * @param columnIndex the column to get.
     * @return the given column.
     */
    IArray getColumn(int columnIndex);
}
