package com.selsaren.agg;

import java.io.Serializable;

/**
 * A point in time that the TIMESTAMP aggregation keeps the greatest of.<br>
 * Timestamps are ordered by {@link Comparable#compareTo(Object)}.
 */
public interface ITimestamp extends Comparable<ITimestamp>, Serializable {

}
