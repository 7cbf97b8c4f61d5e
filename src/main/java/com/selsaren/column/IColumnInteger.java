package com.selsaren.column;

/**
 * A column containing object promoted to integer
 *
 */
public interface IColumnInteger extends IColumn<Integer> {
    

}
