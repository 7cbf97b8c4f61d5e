package com.selsaren.monitoring.statistic;

import com.syvirel.fwk.format.IFormatter;

/**
 * <p>
 * Holder for one attribute of statistic information, represented by a single value
 * (potentially a primitive array) and an optional formatter.
 * </p>
 * <p>
 * All <i>asXXXX()</i> methods return this value as type XXXX, if and only if this
 * attribute represents a single value of type XXXX.
 * </p>
 * <p>
 * All <i>asXXXXArray()</i> methods return this value as type XXXX[], if and only
 * if this attribute represents a value of type XXXX[].
 * </p>
 * <p>
 * In case the value type does not match, an {@link UnsupportedOperationException} is thrown.
 * </p>
 *
 */
public interface IStatisticAttribute {


    /**
     * @return the type
     */
    int getType();

    /**
     * @return true if the LiteralType is of an array.
     */
    boolean isArray();

    /**
     * @return the content class that can be used for parsing or printing a value.
     */
    Class<?> getContentClass();

    /**
     * @return a string representation of the content type, to be used for parsing a value from a string.
     */
    String getParser();

    /**
     * @return the formatter
     */
    IFormatter getFormatter();

    /**
     * @return the int value represented by this instance. May only be used if
     * this instance holds an integer value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    int asInt() throws UnsupportedOperationException;

    /**
     * @return the int[] value represented by this instance. May only be used if
     * this instance holds an integer array value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    int [] asIntArray() throws UnsupportedOperationException;

    /**
     * @return the long value represented by this instance. May only be used if
     * this instance holds a long value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    long asLong() throws UnsupportedOperationException;

    /**
     * @return the long[] value represented by this instance. May only be used if
     * this instance holds a long array value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    long [] asLongArray() throws UnsupportedOperationException;

    /**
     * @return the boolean value represented by this instance. May only be used if
     * this instance holds a boolean value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    boolean asBoolean() throws UnsupportedOperationException;

    /**
     * @return the boolean[] value represented by this instance. May only be used if
     * this instance holds a boolean array value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    boolean [] asBooleanArray() throws UnsupportedOperationException;

    /**
     * @return the float value represented by this instance. May only be used if
     * this instance holds an float value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    float asFloat() throws UnsupportedOperationException;

    /**
     * @return the float[] value represented by this instance. May only be used if
     * this instance holds an float array value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    float [] asFloatArray() throws UnsupportedOperationException;

    /**
     * @return the double value represented by this instance. May only be used if
     * this instance holds a double value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    double asDouble() throws UnsupportedOperationException;

    /**
     * @return the double[] value represented by this instance. May only be used if
     * this instance holds a double array value, thus throws an exception in all
     * other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    double [] asDoubleArray() throws UnsupportedOperationException;

    /**
     * @return the Object value represented by this instance. This instance might
     * hold a primitive value or array, i.e. it shall be wrapped in that case.
     */
    Object asObject();

    /**
     * @return the Object[] value represented by this instance. May only be used
     * if this instance holds an object array value, thus throws an exception in
     * all other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    Object [] asObjectArray() throws UnsupportedOperationException;

    /**
     * @return the String[] value represented by this instance. May only be used
     * if this instance holds a string array value, thus throws an exception in
     * all other cases.
     *
     * @throws UnsupportedOperationException if subclass does not implement method
     */
    String [] asStringArray() throws UnsupportedOperationException;

    /**
     * @return a parseable string that represents the value of this attribute
     */
    String asText();

}
