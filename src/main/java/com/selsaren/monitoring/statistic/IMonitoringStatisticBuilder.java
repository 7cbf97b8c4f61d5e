/*
 * Declares a fluent builder for one node of a statistic tree: children and named attributes are
 * added through with* calls, each returning the builder type B so calls can be chained, and
 * build() turns the gathered state into an IMonitoringStatistic. Attribute values are split into
 * overloads by Java type, with separate primitive and array forms, so a value can be recorded
 * without boxing. The parser/formatter overloads attach a parse hint and an IFormatter, and the A
 * overloads take ready-made attributes.
 */
package com.selsaren.monitoring.statistic;

import com.syvirel.fwk.format.IFormatter;

import java.util.Collection;
import java.util.Map;

/**
 * Generic builder for monitoring statistic
 *
 * @param <C> The class implementing the interface {@link IMonitoringStatistic}
 * @param <A> The class implementing the interface {@link IStatisticAttribute}
 * @param <B> The class implementing the builder interface
 */
public interface IMonitoringStatisticBuilder<C extends IMonitoringStatistic, A extends IStatisticAttribute, B> {

    /**
     * Returns the base IMonitoringStatistic type, so sub-interfaces such as
     * IMemoryStatisticBuilder can narrow it.
     */
    IMonitoringStatistic build();

    B withChild(C child);
    B withChildren(@SuppressWarnings("unchecked") C... children);
    B withChildren(Collection<? extends C> children);

    B withAttribute(String fieldName, int value);
    B withAttribute(String fieldName, long value);
    B withAttribute(String fieldName, double value);
    B withAttribute(String fieldName, float value);
    B withAttribute(String fieldName, boolean value);
    B withAttribute(String fieldName, Object value);
    B withAttribute(String fieldName, String parser, IFormatter formatter, Object value);
    B withAttribute(String fieldName, String value);
    B withAttribute(String fieldName, int... value);
    B withAttribute(String fieldName, long... value);
    B withAttribute(String fieldName, boolean... value);
    B withAttribute(String fieldName, double... value);
    B withAttribute(String fieldName, float... value);
    B withAttribute(String fieldName, Object[] value);
    B withAttribute(String fieldName, Collection<?> value);
    B withAttribute(String fieldName, String parser, IFormatter formatter, Object... value);
    B withAttribute(String fieldName, String parser, IFormatter formatter, Collection<?> value);
    B withAttribute(String fieldName, String... value);
    B withAttribute(String fieldName, A attribute);

    B withAttributes(Map<String,? extends A> attributes);

}
