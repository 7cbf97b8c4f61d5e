/*
 * Declares reads by row and column: a null test, an object read and typed reads for five primitive
 * kinds.
 */
package com.selsaren.chunk;

public interface ITable {

	public boolean isNull(int row, int column);

	public Object read(int row, int column);

	public boolean readBoolean(int row, int column);

	public int readInt(int row, int column);

	public long readLong(int row, int column);

	public double readDouble(int row, int column);

	public float readFloat(int row, int column);

}
