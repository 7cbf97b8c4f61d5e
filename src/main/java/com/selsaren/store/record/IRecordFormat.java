package com.selsaren.store.record;

import java.io.Serializable;

/**
 * Describe the format of a record. By default this implementation define a default builder.</br>
 * 
 *
 */

public interface IRecordFormat extends Serializable {
	// DEFAULT VALUES
	public final static boolean GLOBAL_DEFAULT_BOOLEAN = false;
	/**
	 * A primitive field with no value gets one of these defaults, so zero cannot be told apart
	 * from "not set".
	 */
	public final static double GLOBAL_DEFAULT_DOUBLE = 0d; 
	public final static float GLOBAL_DEFAULT_FLOAT = 0f; 
	public final static int GLOBAL_DEFAULT_INT = 0;
	public final static long GLOBAL_DEFAULT_LONG = 0l; 
	/**
	 * An object field with no value gets the string "N/A", not null; this constant is also used as
	 * GLOBAL_DEFAULT_OBJECT.
	 */
	public final static String GLOBAL_DEFAULT_STRING = "N/A";
	public final static Object GLOBAL_DEFAULT_OBJECT = GLOBAL_DEFAULT_STRING;

	/**
	 * Returns the number of fields in this format.
	 *
	 * @return Number of fields in this format
	 */
	public int getFieldCount();

	/**
	 * Returns the name of the field at the specified index in this format.
	 *
	 * @param fieldIndex Field index
	 *
	 * @return Name of the field at the specified position
	 */
	public String getFieldName(int fieldIndex);

	/**
	 * Return the Java class of the specified field.
	 *
	 * @param fieldIndex Index of the field of interest.
	 *
	 * @return the Java class of the specified field.
	 */
	public Class<?> getContentClass(int fieldIndex);

	/**
	 * Returns the field index with the specified name in this format.
	 *
	 * @param fieldName Name of the field of interest
	 *
	 * @return Field index
	 */
	public int getFieldIndex(String fieldName);

	/** Returns the number 0f primitive fields in this format. */
	public int getPrimitiveFieldCount();

	/** Returns the number 0f object fields in this format. */
	public int getObjectFieldCount();

	/** Returns whether the field at the {@code fieldIndex} is a primitive. */
	public boolean isPrimitive(int fieldIndex);

	/**
	 * The int code refers to the field at this index; the format defines the code values.
	 */
	public int getType(int fieldIndex);

	public Object getDefault(int fieldIndex);

	/**
	 * Writes the default of one field straight into a record without first building the default
	 * object.
	 */
	public void writeDefault(IWritableRecord record, int fieldIndex);

	public IWritableRecord newRecord();

	public IRecord newRecord(Object... source);

	/**
	 * The int result is the block's return value; count gives how many rows, starting at offset,
	 * get defaults in the listed fields.
	 */
	public int writeDefault(IWritableRecordBlock<?> block, int offset, int[] fields, int count);

}
