/*
 * Declares positional reads: a null test, an object read and typed reads for five primitive kinds.
 */
package com.selsaren.chunk;

public interface IArrayReader {

	public boolean isNull(int position);

	public Object read(int position);

	public boolean readBoolean(int position);

	public int readInt(int position);

	public long readLong(int position);

	public double readDouble(int position);

	public float readFloat(int position);

}
