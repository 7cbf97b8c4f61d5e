package com.selsaren.column;

/**
 * A column containing object promoted to long
 *
 */
public interface IColumnLong extends IColumn<Long>{
    

}
