/*
 * Declares positional writes for objects and five primitive kinds, plus add operations for long,
 * int, double and float that, in the shown implementations, add to the value already stored rather
 * than replace it.
 */
package com.selsaren.chunk;

public interface IArrayWriter {

	// write
	public void write(int position, Object value);

	public void writeBoolean(int position, boolean value);

	public void writeInt(int position, int value);

	public void writeLong(int position, long value);

	public void writeDouble(int position, double value);

	public void writeFloat(int position, float value);

	// addition
	public void addLong(int position, long value);

	public void addInt(int position, int value);

	public void addDouble(int position, double value);

	public void addFloat(int position, float value);

}
