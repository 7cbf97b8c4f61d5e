package com.selsaren.literal;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Provides a name and a precise identification of the Java type,
 * dictionarization and nullity characteristics of a given type.
 * 
 */
public interface ILiteralType extends IPluginValue {

	/**
	 * The first eight constants name scalar types and are registered as plugin keys by
	 * LiteralTypePlugin; changing a value changes the string that field descriptions must use.
	 */
	String OBJECT = "Object";
	String STRING = "string";
	String BOOLEAN = "boolean";
	String INT = "int";
	String LONG = "long";
	String FLOAT = "float";
	String DOUBLE = "double";
	/**
	 * Only the date key carries a pattern; DateVariableLiteralType accepts any "date[...]"
	 * description, so this one is just the registered default.
	 */
	String DATE = "date[dd/MM/yyyy]";
	
	/**
	 * Array keys end in "[]"; ArrayVariableLiteralType also accepts a size inside the brackets and
	 * a trailing bracketed suffix.
	 */
	String OBJECT_ARRAY = "Object[]";
	String STRING_ARRAY = "string[]";
	String BOOLEAN_ARRAY = "boolean[]";
	String INT_ARRAY = "int[]";
	String LONG_ARRAY = "long[]";
	String FLOAT_ARRAY = "float[]";
	String DOUBLE_ARRAY = "double[]";
	
	/**
	 * @return the literal strings that uniquely identify the type in a given plugin
	 */
	public String getLiteral();
	
	/**
	 * @return the content type associated with the corresponding literal
	 * (e.g. String for the STRING constant, int for the INT constant)
	 */
	public int getContentType();
	
	/**
	 * @return whether the array category is considered (e.g. Object[] is in the OBJECT_ARRAY
	 * category).
	 */
	public boolean isArray();
	
	/**
	 * @return whether the type is associated with a primitive Java type, and thus
	 * can be mapped to a primitive column type.
	 */
	public boolean isPrimitive();
	
	/**
	 * @return the name of the parser associated with this literal type.
	 */
	public String getParser();

	/**
	 * @return the content class handled by the content type.
	 */
	public Class<?> getContentClass();	
}
