package com.selsaren.desc.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.desc.IFieldDescription;

/**
 * Description of a field of a store: its name, its data type literal, whether it is nullable, its
 * default value, the class of its content and the settings of its allocation.
 */
public class FieldDescription implements IFieldDescription {

	/** Name of the field */
	protected final String name;

	/** Data type literal, e.g. "int" */
	protected final String dataType;

	/** Whether the field is nullable */
	protected final boolean nullable;

	/** Default value, or null for the default of the type */
	protected Object defaultValue;

	/** Class of the content, or null to derive it from the type */
	protected final Class<?> contentClass;

	/** Allocation settings, or null for the default ones */
	protected final IAllocationSettings allocationSettings;

	/**
	 * A non nullable field with the default value of its type.
	 *
	 * @param name the name of the field
	 * @param dataType the data type literal
	 */
	public FieldDescription(String name, String dataType) {
		// Not nullable, with nulls for the default value, content class and allocation settings,
		// each meaning the default described on its field.
		this(name, dataType, false, null, null, null);
	}

	/**
	 * A field with the default allocation settings.
	 *
	 * @param name the name of the field
	 * @param dataType the data type literal
	 * @param nullable whether the field is nullable
	 * @param defaultValue the default value
	 * @param contentClass the class of the content
	 */
	public FieldDescription(String name, String dataType, boolean nullable, Object defaultValue, Class<?> contentClass) {
		// Null allocation settings mean the default ones.
		this(name, dataType, nullable, defaultValue, contentClass, null);
	}

	/**
	 * Constructor
	 *
	 * @param name the name of the field
	 * @param dataType the data type literal
	 * @param nullable whether the field is nullable
	 * @param defaultValue the default value
	 * @param contentClass the class of the content
	 * @param allocationSettings the allocation settings
	 */
	public FieldDescription(String name, String dataType, boolean nullable, Object defaultValue, Class<?> contentClass,
			IAllocationSettings allocationSettings) {
		this.name = name;
		this.dataType = dataType;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
		this.contentClass = contentClass;
		this.allocationSettings = allocationSettings;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public Object getDefault() {
		// Null stands for the default of the data type.
		return defaultValue;
	}

	@Override
	public Class<?> getContentClass() {
		return contentClass;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	@Override
	public String toString() {
		// Prints, for example, "price (double, nullable, default 0.5)" or "id (int)". A null
		// default adds nothing, and the content class and allocation settings are never printed.
		return name + " (" + dataType + (nullable ? ", nullable" : "") + (defaultValue == null ? "" : ", default " + defaultValue) + ")";
	}

}
