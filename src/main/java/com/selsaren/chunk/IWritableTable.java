/*
 * Declares writes by row and column for objects and five primitive kinds, mirroring the reads of
 * ITable, which it extends; IChunk.transfer writes into this type.
 */
package com.selsaren.chunk;

public interface IWritableTable extends ITable {

	public void write(int row, int column, Object datum);

	public void writeBoolean(int row, int column, boolean datum);

	public void writeInt(int row, int column, int datum);

	public void writeLong(int row, int column, long datum);

	public void writeDouble(int row, int column, double datum);

	public void writeFloat(int row, int column, float datum);

}
