/*
 * Accumulates children in an ArrayList and attributes in a HashMap keyed by field name, then hands
 * both to a new MonitoringStatistic in build(). Each typed withAttribute overload wraps its value
 * in the matching attribute class before storing it. Each with* method returns this cast to B, so
 * a subclass that names itself as B, as MonitoringStatisticBuilder does, keeps its own type across
 * chained calls. Attributes with the same name replace one another, with the last call winning,
 * while children are appended in call order and duplicates are kept.
 */
package com.selsaren.monitoring.statistic.impl;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.syvirel.fwk.format.IFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Creation API for {@link IMonitoringStatistic} instances.
 *
 * @param <C> The class implementing the interface {@link IMonitoringStatistic}, corresponding to a child
 * @param <A> The class implementing the interface {@link IStatisticAttribute}
 * @param <B> The class implementing this builder interface
 */
public class GenericMonitoringStatisticBuilder<C extends IMonitoringStatistic, A extends IStatisticAttribute, B extends IMonitoringStatisticBuilder<C,A,B>> implements IMonitoringStatisticBuilder<C,A,B> {

    // member variables

    /** the attributes to be included in the <i>MonitoringStatistic</i> object */
    protected Map<String,IStatisticAttribute> attributes = new HashMap<>(4);
    /** the children to be included in the <i>MonitoringStatistic</i> object */
    protected Collection<C> children = new ArrayList<>(4);

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#build()
     */
    @Override
    public IMonitoringStatistic build() {
        // Passes the builder's own list and map, not copies made here; it may be called more than
        // once, and each call creates a new MonitoringStatistic from the same two collections.
        return new MonitoringStatistic<>(this.children, this.attributes);
    }

    // CHILD OPERATORS

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withChild(C)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withChild(C child) {
        // A null child is accepted and stored, since ArrayList allows nulls.
        this.children.add(child);
        // The cast is unchecked: it gives the right type only when the runtime class of this is B,
        // which holds for a subclass that declares itself as B.
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withChildren(C[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withChildren(C... children) {
        // An empty call such as withChildren() leaves the list untouched; passing a null array
        // instead of elements throws NullPointerException on the length check.
        if (children.length > 0) {
            for (C child : children) {
                this.children.add(child);
            }
        }
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withChildren(java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withChildren(Collection<? extends C> children) {
        // Appends the collection's current elements in its iteration order; a null collection
        // throws NullPointerException.
        this.children.addAll(children);
        return (B) this;
    }

    // ATTRIBUTE OPERATORS

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, int value) {
        // Overwrites any attribute already stored under fieldName: withAttribute("count", 1)
        // followed by withAttribute("count", 2L) leaves a single LongStatisticAttribute under
        // "count". A boxed Integer argument resolves to the Object overload, not this one, because
        // Java tries overloads without unboxing first.
        this.attributes.put(fieldName, new IntegerStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, long value) {
        this.attributes.put(fieldName, new LongStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, double)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, double value) {
        this.attributes.put(fieldName, new DoubleStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, float)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, float value) {
        this.attributes.put(fieldName, new FloatStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, boolean)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, boolean value) {
        this.attributes.put(fieldName, new BooleanStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, Object value) {
        // Catch-all for a reference not matched by a more specific overload; the value is wrapped
        // without a parser or formatter.
        this.attributes.put(fieldName, new ObjectStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.lang.String, com.syvirel.fwk.format.IFormatter, java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, String parser, IFormatter formatter, Object value) {
        // Same wrapping, with the caller's parse hint and formatter passed through to the
        // attribute.
        this.attributes.put(fieldName, new ObjectStatisticAttribute(value, parser, formatter));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.lang.String)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, String value) {
        // Chosen over the Object overload for String arguments because String is the more specific
        // parameter type.
        this.attributes.put(fieldName, new StringStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, int[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, int ... value) {
        // Primitive arrays keep their own overloads so elements are not boxed; an int[] argument
        // selects this one directly.
        this.attributes.put(fieldName, new IntegerArrayStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, long[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, long ... value) {
        this.attributes.put(fieldName, new LongArrayStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, double[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, double ... value) {
        this.attributes.put(fieldName, new DoubleArrayStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, float[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, float ... value) {
        this.attributes.put(fieldName, new FloatArrayStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, boolean[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, boolean ... value) {
        this.attributes.put(fieldName, new BooleanArrayStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.lang.Object[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, Object[] value) {
        // Takes an array of references. A String[] argument goes to the String... overload
        // instead, because String[] is the more specific parameter type.
        this.attributes.put(fieldName, new ObjectArrayStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, Collection<?> value) {
        // toArray takes a snapshot into a new Object[], so later changes to the collection do not
        // reach this attribute's array; a null collection throws NullPointerException.
        this.attributes.put(fieldName, new ObjectArrayStatisticAttribute(value.toArray()));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.lang.String, com.syvirel.fwk.format.IFormatter, java.lang.Object[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, String parser, IFormatter formatter, Object... value) {
        // Varargs form carrying a parse hint and formatter; with no trailing values an empty array
        // is stored.
        this.attributes.put(fieldName, new ObjectArrayStatisticAttribute(value, parser, formatter));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.lang.String, com.syvirel.fwk.format.IFormatter, java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, String parser, IFormatter formatter, Collection<?> value) {
        // Takes the same snapshot of the collection as the plain Collection overload, carrying the
        // caller's parse hint and formatter.
        this.attributes.put(fieldName, new ObjectArrayStatisticAttribute(value.toArray(), parser, formatter));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, java.lang.String[])
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, String... value) {
        this.attributes.put(fieldName, new StringArrayStatisticAttribute(value));
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttribute(java.lang.String, com.selsaren.monitoring.statistic.IStatisticAttribute)
     */
    @Override
    @SuppressWarnings("unchecked")
    public B withAttribute(String fieldName, A attribute) {
        // Stores the attribute instance itself, replacing any entry under the same name.
        this.attributes.put(fieldName, attribute);
        return (B) this;
    }

    /* (non-Javadoc)
     * @see com.selsaren.monitoring.statistic.IMonitoringStatisticBuilder#withAttributes(java.util.Map)
     */
    @SuppressWarnings("unchecked")
    @Override
    public B withAttributes(Map<String,? extends A> attributes) {
        // Every entry of the given map is copied in, each replacing an existing attribute of the
        // same name; the builder keeps no link to the map afterwards.
        this.attributes.putAll(attributes);
        return (B) this;
    }

}
