package com.selsaren.desc;

import com.selsaren.chunk.IAllocationSettings;

/**
 * Description of a field.
 */
public interface IFieldDescription {
	/**
	 * @return The name of the field.
	 */
	String getName();

	/**
	 * @return The data type of the field.
	 * For instance, "string" or "int"...
	 */
	String getDataType();

	/**
	 * @return True if the field can contain {@code null} values.
	 */
	boolean isNullable();

	/**
	 * @return The default value of the field.
	 */
	Object getDefault();

	/**
	 * @return The class of the data that the field contains.
	 */
	Class<?> getContentClass();
	
	/**
	 * @return The allocation settings specific to this field.
	 */
	IAllocationSettings getAllocationSettings();
	
}
