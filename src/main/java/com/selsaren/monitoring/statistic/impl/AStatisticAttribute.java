/*
 * Supplies the shared state and default behaviour for statistic attributes: a literal type
 * describing the value's content, an optional formatter, and an int type code derived once from
 * the literal type. The descriptive getters delegate to the literal type. Every asXXX accessor
 * except asText throws UnsupportedOperationException naming the concrete class, so a subclass
 * overrides only the accessors that match the value it holds and all other reads fail. asText
 * falls back to toString, so its text comes from whatever toString the subclass provides.
 */
package com.selsaren.monitoring.statistic.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.store.Types;
import com.syvirel.fwk.format.IFormatter;

/**
 * Abstract base implementation of {@link IStatisticAttribute}.
 *
 */
public abstract class AStatisticAttribute implements IStatisticAttribute {

    /**
     * May be null, since the one-argument constructor leaves it unset, and getFormatter returns it
     * as is.
     */
    protected final IFormatter formatter;
    protected final ILiteralType literalType;
    /**
     * Cached so getType does not rebuild the code on each call; it cannot drift because
     * literalType is final.
     */
    protected final int type;

    public AStatisticAttribute(ILiteralType literalType) {
        this(literalType, null);
    }

    public AStatisticAttribute(ILiteralType literalType, IFormatter formatter) {
        super();

        this.literalType = literalType;
        this.formatter = formatter;
        // The code combines the literal type's content type, array flag and primitive flag, with
        // the two middle flags fixed to false; a null literalType fails here with a
        // NullPointerException, so no instance is created.
        this.type = Types.createType(literalType.getContentType(), false, false, literalType.isArray(), literalType.isPrimitive());
    }

    @Override
    public int getType() {
        return this.type;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#isArray()
     */
    @Override
    public boolean isArray() {
        // Answered by the literal type itself, not decoded from the cached type code.
        return this.literalType.isArray();
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#getContentClass()
     */
    @Override
    public Class<?> getContentClass() {
        return this.literalType.getContentClass();
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#getParser()
     */
    @Override
    public String getParser() {
        // The parse hint is not stored here; it is whatever the literal type reports at the time
        // of the call.
        return this.literalType.getParser();
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#getFormatter()
     */
    @Override
    public IFormatter getFormatter() {
        return this.formatter;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asInt()
     */
    @Override
    public int asInt() throws UnsupportedOperationException {
        // Default for every scalar accessor below. The message names the runtime subclass via
        // getSimpleName: reading asInt on a subclass named X throws with "Cannot read 'int' value
        // from an instance of X".
        throw new UnsupportedOperationException("Cannot read 'int' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asLong()
     */
    @Override
    public long asLong() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'long' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asFloat()
     */
    @Override
    public float asFloat() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'float' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asDouble()
     */
    @Override
    public double asDouble() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'double' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asBoolean()
     */
    @Override
    public boolean asBoolean() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'boolean' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asObject()
     */
    @Override
    public Object asObject() {
        // Also throws by default, so only subclasses that override it can be read as an Object.
        throw new UnsupportedOperationException("Cannot read 'Object' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asIntArray()
     */
    @Override
    public int[] asIntArray() throws UnsupportedOperationException {
        // Array accessors follow the same pattern; a subclass holding an array overrides only the
        // accessor for its element type.
        throw new UnsupportedOperationException("Cannot read 'int[]' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asLongArray()
     */
    @Override
    public long[] asLongArray() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'long[]' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asBooleanArray()
     */
    @Override
    public boolean[] asBooleanArray() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'boolean[]' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asDoubleArray()
     */
    @Override
    public double[] asDoubleArray() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'double[]' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asFloatArray()
     */
    @Override
    public float[] asFloatArray() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'float[]' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asObjectArray()
     */
    @Override
    public Object[] asObjectArray() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'Object[]' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asStringArray()
     */
    @Override
    public String[] asStringArray() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot read 'String[]' value from an instance of " + this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IStatisticAttribute#asText()
     */
    @Override
    public String asText() {
        // Returns toString(), so without a subclass override this is Object's default
        // class-name-and-hash form.
        return toString();
    }

}
